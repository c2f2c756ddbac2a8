package fit.igymbro.app

import com.getcapacitor.Plugin
import com.getcapacitor.annotation.CapacitorPlugin

/**
 * Registered by MainActivity so the web side finds the plugin; it has no methods yet.
 */
@CapacitorPlugin(name = "ShareExport")
class ShareExportPlugin : Plugin()
