// Stand-in for Instabug's V3 session batching filters: which ready sessions may be sent.
package com.instabug.library.sessionV3.sync

val allFilter: (List<String>) -> List<String> = { sessions -> sessions }

val noneFilter: (List<String>) -> List<String> = { emptyList() }
