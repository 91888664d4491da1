package com.torrania.crm.databinding

import android.view.LayoutInflater
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import com.torrania.crm.R

/** View binding for layout/activity_manual_entry (written by hand: no Gradle here). */
class ActivityManualEntryBinding private constructor(
    val root: LinearLayout,
    val etDate: EditText,
    val etHours: EditText,
    val etNotes: EditText,
    val btnSubmit: Button
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityManualEntryBinding {
            val root = inflater.inflate(R.layout.activity_manual_entry, null, false) as LinearLayout
            return ActivityManualEntryBinding(
                root,
                root.findViewById(R.id.etDate),
                root.findViewById(R.id.etHours),
                root.findViewById(R.id.etNotes),
                root.findViewById(R.id.btnSubmit)
            )
        }
    }
}
