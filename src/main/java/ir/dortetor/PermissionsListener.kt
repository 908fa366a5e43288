/*
 * Adapts Dexter's multi-permission callback to a Runnable, which runs only when the report says
 * all asked permissions are granted; otherwise nothing happens.
 */
package ir.dortetor

import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener

/** Runs the runnable once every asked permission is granted. */
class PermissionsListener(private val runnable: Runnable) : MultiplePermissionsListener {

    override fun onPermissionsChecked(report: MultiplePermissionsReport) {
        if (report.areAllPermissionsGranted()) {
            runnable.run()
        }
    }

    override fun onPermissionRationaleShouldBeShown(permissions: List<PermissionRequest>, token: PermissionToken) {
        // Continues the request straight away, without showing any rationale.
        token.continuePermissionRequest()
    }
}
