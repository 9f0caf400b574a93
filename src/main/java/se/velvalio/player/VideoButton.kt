package se.velvalio.player

/**
 * En videoknapp med tillståndet [state], knapptexten [label] och om den är aktiv ([enabled]).
 */
data class VideoButton(val state: String, val label: String, val enabled: Boolean)
