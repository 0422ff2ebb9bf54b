// Stand-in for the IntelliJ Platform (not the real API): the host: loads plugin.xml, opens a project, takes commands on stdin.
package com.intellij.idea;

import com.intellij.ide.AppLifecycleListener;
import com.intellij.ide.plugins.DynamicPluginListener;
import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.notification.Notifications;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.impl.ApplicationImpl;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.extensions.PluginId;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.IdeFocusManager;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowFactory;
import com.intellij.openapi.wm.impl.ToolWindowImpl;
import com.intellij.util.messages.MessageBusConnection;
import com.intellij.util.messages.Topic;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class StandInIde {
    public static String pluginId;
    public static Project project;
    private static final Map<String, ToolWindowFactory> toolWindowFactories = new LinkedHashMap<>();
    private static final Map<String, ToolWindow> toolWindows = new LinkedHashMap<>();

    private StandInIde() {
    }

    private static Application app() {
        return ApplicationManager.getApplication();
    }

    private static Object create(String className) throws ReflectiveOperationException {
        var constructor = Class.forName(className, true, StandInIde.class.getClassLoader()).getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    private static List<Element> elements(org.w3c.dom.Document xml, String tag) {
        NodeList nodes = xml.getElementsByTagName(tag);
        List<Element> list = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) list.add((Element) nodes.item(i));
        return list;
    }

    /**
     * Only the id, applicationService, listener, toolWindow and action elements of
     * META-INF/plugin.xml are read. Everything else in it is ignored, such as extensions, project
     * services and dependencies, all of which the IDE also loads.
     */
    public static void loadPlugin() throws Exception {
        org.w3c.dom.Document xml;
        try (InputStream in = StandInIde.class.getClassLoader().getResourceAsStream("META-INF/plugin.xml")) {
            if (in == null) throw new IllegalStateException("META-INF/plugin.xml not on the classpath");
            xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        }
        pluginId = elements(xml, "id").get(0).getTextContent().trim();
        ClassLoader loader = StandInIde.class.getClassLoader();
        for (Element e : elements(xml, "applicationService")) {
            Class<?> impl = Class.forName(e.getAttribute("serviceImplementation"), false, loader);
            String iface = e.getAttribute("serviceInterface");
            ((ApplicationImpl) app()).registerService(iface.isEmpty() ? impl : Class.forName(iface, false, loader), impl);
        }
        MessageBusConnection connection = app().getMessageBus().connect();
        for (Element e : elements(xml, "listener")) {
            Topic<Object> topic = topic(e.getAttribute("topic"));
            // Each declared listener is created here, at load time, while the IDE creates declared
            // listeners lazily, when a message is first sent to their topic.
            connection.subscribe(topic, create(e.getAttribute("class")));
        }
        // As in the IDE, one factory for each tool window, shared by all projects
        for (Element e : elements(xml, "toolWindow")) toolWindowFactories.put(e.getAttribute("id"), (ToolWindowFactory) create(e.getAttribute("factoryClass")));
        for (Element e : elements(xml, "action")) {
            ActionManager.getInstance().registerAction(e.getAttribute("id"), (AnAction) create(e.getAttribute("class")));
        }
        System.out.println("[stand-in] plugin " + pluginId + " loaded");
    }

    @SuppressWarnings("unchecked")
    private static Topic<Object> topic(String listenerInterface) throws ReflectiveOperationException {
        return (Topic<Object>) Class.forName(listenerInterface).getField("TOPIC").get(null);
    }

    public static Project openProject(String path) {
        project = ProjectManager.getInstance().loadAndOpenProject(path);
        IdeFocusManager.getGlobalInstance().focus(project);
        System.out.println("[stand-in] project " + project.getName() + " open: " + project.getBasePath());
        return project;
    }

    public static void openFile(String path) {
        File file = new File(path);
        if (!file.isAbsolute()) file = new File(project.getBasePath(), path);
        VirtualFile vf = LocalFileSystem.getInstance().findFileByIoFile(file);
        if (vf == null || vf.isDirectory()) {
            System.out.println("[stand-in] no such file: " + file);
            return;
        }
        app().invokeAndWait(() -> FileEditorManager.getInstance(project).openFile(vf, true));
        System.out.println("[stand-in] opened " + vf.getPath());
    }

    public static void createToolWindows() throws Exception {
        for (Map.Entry<String, ToolWindowFactory> e : toolWindowFactories.entrySet()) {
            ToolWindowImpl toolWindow = new ToolWindowImpl(e.getKey(), project);
            // Tool window content is built at once for every factory, while the IDE calls
            // createToolWindowContent only when a tool window is first shown.
            app().invokeAndWait(() -> e.getValue().createToolWindowContent(project, toolWindow));
            toolWindows.put(e.getKey(), toolWindow);
        }
    }

    public static ToolWindow toolWindow(String id) {
        return toolWindows.get(id);
    }

    public static void appFrameCreated(List<String> args) {
        app().getMessageBus().syncPublisher(AppLifecycleListener.TOPIC).appFrameCreated(args);
    }

    private static IdeaPluginDescriptor descriptor() {
        return () -> PluginId.getId(pluginId);
    }

    /** Runs one command line; false after "exit". */
    public static boolean command(String line) {
        String[] words = line.trim().split("\\s+", 3);
        String rest = line.trim().contains(" ") ? line.trim().substring(line.trim().indexOf(' ') + 1) : "";
        try {
            switch (words[0]) {
                case "" -> {
                    return true;
                }
                case "select" -> {
                    Editor editor = FileEditorManager.getInstance(project).getSelectedTextEditor();
                    if (editor == null) throw new IllegalStateException("no editor open");
                    int from = Integer.parseInt(words[1]), to = Integer.parseInt(words[2].trim());
                    app().invokeAndWait(() -> editor.getSelectionModel().setSelection(from, to));
                    System.out.println("[stand-in] selected " + from + ".." + to);
                }
                case "type" -> {
                    Editor editor = FileEditorManager.getInstance(project).getSelectedTextEditor();
                    if (editor == null) throw new IllegalStateException("no editor open");
                    int offset = Integer.parseInt(words[1]);
                    String text = words.length > 2 ? rest.substring(rest.indexOf(' ') + 1) : "";
                    app().invokeAndWait(() -> app().runWriteAction(() -> editor.getDocument().insertString(offset, text)));
                    System.out.println("[stand-in] typed at " + offset + ": " + text);
                }
                case "open" -> openFile(rest);
                case "action" -> {
                    AnAction action = ActionManager.getInstance().getAction(rest);
                    if (action == null) throw new IllegalArgumentException("no action " + rest);
                    app().invokeAndWait(() -> action.actionPerformed(new AnActionEvent(project)));
                    System.out.println("[stand-in] action " + rest + " performed");
                }
                case "click" -> {
                    List<Notification> shown = Notifications.Bus.shown;
                    if (shown.isEmpty()) throw new IllegalStateException("no notification shown");
                    Notification notification = shown.get(shown.size() - 1);
                    AnAction action = notification.getActions().stream()
                            .filter(a -> rest.equalsIgnoreCase(a.getTemplateText())).findFirst()
                            .orElseThrow(() -> new IllegalArgumentException("no action " + rest + " in " + notification.getTitle()));
                    AnActionEvent event = new AnActionEvent(project);
                    app().invokeAndWait(() -> {
                        if (action instanceof NotificationAction na) na.actionPerformed(event, notification);
                        else action.actionPerformed(event);
                    });
                    System.out.println("[stand-in] clicked " + rest);
                }
                case "load" -> {
                    // Only the DynamicPluginListener event is published. No plugin classes are
                    // loaded here or unloaded below, unlike a real dynamic load or unload in the
                    // IDE.
                    app().getMessageBus().syncPublisher(DynamicPluginListener.TOPIC).pluginLoaded(descriptor());
                    System.out.println("[stand-in] plugin " + pluginId + " loaded dynamically");
                }
                case "unload" -> {
                    app().getMessageBus().syncPublisher(DynamicPluginListener.TOPIC).beforePluginUnload(descriptor(), false);
                    System.out.println("[stand-in] plugin " + pluginId + " unloading");
                }
                case "exit" -> {
                    app().getMessageBus().syncPublisher(AppLifecycleListener.TOPIC).appClosing();
                    long deadline = System.currentTimeMillis() + 15_000;
                    while (ProcessHandle.current().descendants().anyMatch(ProcessHandle::isAlive)
                            && System.currentTimeMillis() < deadline) {
                        Thread.sleep(100);
                    }
                    long left = ProcessHandle.current().descendants().filter(ProcessHandle::isAlive).count();
                    System.out.println("[stand-in] exit (" + left + " child processes left)");
                    return false;
                }
                default -> System.out.println("[stand-in] commands: select FROM TO | type OFFSET TEXT | open FILE"
                        + " | action ID | click TEXT | load | unload | exit");
            }
            app().invokeAndWait(() -> { }); // let what the command queued on the Swing thread run
        } catch (Exception e) {
            System.out.println("[stand-in] " + words[0] + " failed: " + e);
        }
        return true;
    }

    public static void main(String[] args) throws Exception {
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
        loadPlugin();
        openProject(args.length > 0 ? args[0] : System.getProperty("user.dir"));
        if (args.length > 1) openFile(args[1]);
        createToolWindows();
        appFrameCreated(new ArrayList<>(Arrays.asList(args)));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            if (!command(line)) break;
        }
        System.exit(0);
    }
}
