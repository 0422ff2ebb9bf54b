package com.fenrovel.fenrovel.routes

// Keeps a path only if it contains none of the ignore patterns and ends with none of the ignored extensions.
internal class ApiRoutesHandlerHandleGetAllPathsCleanedPathsNotIgnoredClosure(
    private val ideaIgnorePatterns: Set<String>,
    private val ignoreExtensions: Set<String>
) : (String?) -> Boolean {
    /**
     * The leading "/" lets a pattern such as "/out/" also match at the start of a relative path.
     */
    override fun invoke(path: String?): Boolean =
        ideaIgnorePatterns.none { "/$path".contains(it) } &&
                ignoreExtensions.none { path!!.endsWith(it) }
}
