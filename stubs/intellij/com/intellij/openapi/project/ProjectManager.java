// Stand-in for the IntelliJ Platform (not the real API): keeps the open projects, publishes open/close on the application bus.
package com.intellij.openapi.project;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.impl.ProjectImpl;
import com.intellij.util.messages.Topic;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Nothing here closes a project or publishes projectClosed, unlike the platform.
 */
public class ProjectManager {
    public static final Topic<ProjectManagerListener> TOPIC = Topic.create("Project open and close events", ProjectManagerListener.class);
    private static final ProjectManager instance = new ProjectManager();

    private final List<Project> openProjects = new CopyOnWriteArrayList<>();

    public static ProjectManager getInstance() {
        return instance;
    }

    public Project[] getOpenProjects() {
        return openProjects.toArray(new Project[0]);
    }

    /** Stand-in only in this shape: opens the folder as a project (or answers the one already open). */
    public Project loadAndOpenProject(String basePath) {
        String path = new File(basePath).toPath().toAbsolutePath().normalize().toString();
        Project project;
        synchronized (this) {
            for (Project p : openProjects) if (p.getBasePath().equals(path)) return p;
            project = new ProjectImpl(path);
            openProjects.add(project);
        }
        ApplicationManager.getApplication().getMessageBus().syncPublisher(TOPIC).projectOpened(project);
        return project;
    }
}
