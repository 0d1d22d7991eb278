/*
 * Presents a SharingInfoData record in a bottom sheet that opens fully expanded. onCreateView
 * inflates the layout and onViewCreated fills it in. The title, the request period bounds and the
 * immediate note are always set, while priority, preferred space, preferred level and the
 * scheduled note each reveal their section only when the value is non-null. A close icon dismisses
 * the sheet.
 */
package com.syvemex.common.ui.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.syvemex.common.R
import com.syvemex.common.model.SharingInfoData
import com.syvemex.common.ui.showView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class SharingInfoBottomSheet(
    private val sharingInfo: SharingInfoData
) : BottomSheetDialogFragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.Q, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Title
        view.findViewById<TextView>(R.id.E3).text = sharingInfo.title

        // Priority
        sharingInfo.priority?.let { priority ->
            view.findViewById<View>(R.id.Z1).showView()
            // A null priority skips this block, so the section keeps whatever visibility the
            // layout gives it; otherwise the value is inserted into the string resource's format
            // template, as are space and level below.
            view.findViewById<TextView>(R.id.a2).text =
                String.format(view.context.getString(R.string.f1), priority)
        }

        // Preferred space
        sharingInfo.preferredSpace?.let { space ->
            view.findViewById<View>(R.id.V1).showView()
            view.findViewById<TextView>(R.id.W1).text =
                String.format(view.context.getString(R.string.e1), space)
        }

        // Preferred level
        sharingInfo.preferredLevel?.let { level ->
            view.findViewById<View>(R.id.T1).showView()
            view.findViewById<TextView>(R.id.U1).text =
                String.format(view.context.getString(R.string.d1), level)
        }

        // Minimum Grant Request Period
        view.findViewById<TextView>(R.id.v1).text = sharingInfo.minGrantRequestPeriod

        // Maximum Grant Request Period
        view.findViewById<TextView>(R.id.q1).text = sharingInfo.maxGrantRequestPeriod

        // Immediate note
        view.findViewById<TextView>(R.id.O0).text = sharingInfo.immediatelyNote

        // Scheduled note
        sharingInfo.scheduledNote?.let { note ->
            view.findViewById<TextView>(R.id.o2).apply {
                // Here the text view itself is the optional section, so it is both shown and
                // filled.
                showView()
                text = note
            }
        }

        // Close
        view.findViewById<ImageView>(R.id.X).setOnClickListener { dismiss() }

        // Colour the sheet and open it fully expanded when shown
        dialog?.setOnShowListener { dialogInterface ->
            val bottomSheetDialog = dialogInterface as? BottomSheetDialog
            // Looks up the container that the material library wraps around the fragment's view,
            // because the colour and the sliding behavior belong to that container; if it is not
            // found, nothing below changes.
            val bottomSheet = bottomSheetDialog?.findViewById<View>(
                com.google.android.material.R.id.design_bottom_sheet
            )
            bottomSheet?.setBackgroundColor(
                ContextCompat.getColor(requireContext(), R.color.b)
            )

            val behavior = bottomSheet?.let { BottomSheetBehavior.from(it) }
            behavior?.state = BottomSheetBehavior.STATE_EXPANDED
            // With collapsing skipped, dragging the sheet down hides it instead of stopping at a
            // peek height.
            behavior?.skipCollapsed = true
        }
    }
}
