package app.valrodex.app.ui.map.npc

/** Приймач поз пучків, що розрізняє їх за `code`. */
fun interface NpcPoseSink {
    /**
     * As a fun interface, a lambda taking code and pose can serve as the sink.
     */
    fun onPose(code: String, pose: NpcPose)
}
