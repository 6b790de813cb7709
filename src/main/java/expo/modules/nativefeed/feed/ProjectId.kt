package expo.modules.nativefeed.feed

/** The item's project id, camelCase as JS sends it or snake_case as the server does; "" if none. */
internal fun resolvedProjectId(item: Map<String, Any?>): String =
  (item["projectId"] ?: item["project_id"])?.toString() ?: ""
