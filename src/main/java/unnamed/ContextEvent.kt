package unnamed

// Emitted by ContextUtils each time a settings file is saved: the file's name and its new content
data class ContextEvent(val file: String, val data: Map<String, String>)
