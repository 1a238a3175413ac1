package app.valrodex.app.ui.map

// Цель тапа по карте: ключ, координаты, расчёт в пикселях экрана и действие по тапу.
internal class MapTapTarget(
    val key: String,
    val lat: Double,
    val lng: Double,
    val screenPixels: (Double, Double) -> Double,
    val onTap: () -> Unit,
)
