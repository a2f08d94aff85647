// Stand-in for Instabug's session linker: which incidents belong to which session, and which sessions wait for one.
package com.instabug.commons.session

import com.instabug.commons.models.Incident

class SessionLinker {

    private val links = mutableMapOf<String, MutableList<Pair<String?, Incident.Type>>>()
    private val waiting = mutableMapOf<String, MutableSet<Incident.Type>>()

    /** Links an incident (or, with a null id, the absence of one) of the type to the session. */
    @Synchronized
    fun linkIncident(sessionId: String, incidentId: String?, type: Incident.Type) {
        links.getOrPut(sessionId) { mutableListOf() }.add(incidentId to type)
        waiting[sessionId]?.remove(type)
    }

    @Synchronized
    fun markWaiting(sessionId: String, type: Incident.Type) {
        waiting.getOrPut(sessionId) { mutableSetOf() }.add(type)
    }

    @Synchronized
    fun getLinks(sessionId: String): List<Pair<String?, Incident.Type>> = links[sessionId].orEmpty().toList()
}
