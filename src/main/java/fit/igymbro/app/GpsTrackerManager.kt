package fit.igymbro.app

import android.content.Context
import android.graphics.Color
import android.widget.FrameLayout
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Polyline
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay

/**
 * Owns the MapView and polyline.
 *
 * Lifecycle: setupMap() attaches a MapView into the container.
 *            teardownMap() tears it down.
 *
 * The route-line is re-read from GpsFilterEngine on each onEngineFix call.
 */
class GpsTrackerManager(
    private val context: Context,
    private val mapContainer: FrameLayout
) {
    /**
     * These are all null outside setupMap()/teardownMap(), and the safe calls below then do
     * nothing.
     */
    private var mapView: MapView? = null
    private var myLocationOverlay: MyLocationNewOverlay? = null
    private var routeLine: Polyline? = null

    // ── Lifecycle ─────────────────────────────────────────────

    fun setupMap() {
        // Use the package name as the osmdroid user agent
        Configuration.getInstance().userAgentValue = context.packageName

        val map = MapView(context).apply {
            setTileSource(TileSourceFactory.MAPNIK)
            setMultiTouchControls(true)
            controller.setZoom(16.0)
        }

        // Clear old view (if any) and attach fresh one
        mapContainer.removeAllViews()
        // The container is emptied first, so repeated setup leaves exactly one map in it.
        mapContainer.addView(map, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ))
        mapView = map

        // Polyline
        val polyline = Polyline().apply {
            outlinePaint.color = Color.parseColor("#00E5FF")
            outlinePaint.strokeWidth = 10f
        }
        // The route line is added before the location overlay and so is drawn under the position
        // marker.
        map.overlays.add(polyline)
        routeLine = polyline

        // My-location overlay
        val locProvider = GpsMyLocationProvider(context)
        val locOverlay = MyLocationNewOverlay(locProvider, map)
        locOverlay.enableMyLocation()
        map.overlays.add(locOverlay)
        myLocationOverlay = locOverlay

        // Replay any points already in the engine
        repaintFromEngine()
    }

    fun teardownMap() {
        myLocationOverlay?.disableMyLocation()
        // The references are cleared after detaching, so later onEngineFix calls do nothing.
        mapView?.onDetach()
        mapContainer.removeAllViews()
        mapView = null
        routeLine = null
        myLocationOverlay = null
    }

    // ── Called on every GPS fix ───────────────────────────────

    fun onEngineFix(lat: Double, lng: Double) {
        mapView?.controller?.animateTo(GeoPoint(lat, lng))
        repaintFromEngine()
    }

    // ── Internal ─────────────────────────────────────────────

    private fun repaintFromEngine() {
        val pts = GpsFilterEngine.routePoints
        // An empty route leaves whatever line is already drawn unchanged.
        if (pts.isEmpty()) return
        // The whole route is rebuilt on every fix, so the cost grows with the number of points.
        routeLine?.setPoints(pts.map { GeoPoint(it.first, it.second) })
    }
}
