/*
 * Builds the app's dialogs, each a Dialog styled with CustomDialogTheme, plus one sharing card
 * view for MainActivity. The public showCustomDialog overloads pass into one private builder. It
 * fills an optional title, subtitle and button text, then swaps dialogs: any dialogToDismiss is
 * hidden while the new one is up and shown again when its button is pressed. The sharing and voted
 * dialogs pass themselves as that dialog when opening the points dialog, so closing points returns
 * to them.
 */
package com.ralrador.ralrador

import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.squareup.picasso.Picasso
import com.ralrador.ralrador.api.DM
import com.ralrador.ralrador.tools.CircleImageTransformation
import com.ralrador.ralrador.tools.showAlive

object CustomDialog {

    /**
     * Only counts above 1 use the formatted plural string: 5 gives the points text with 5, while
     * 0, 1 or a negative count all show the singular point string. The card is inflated without a
     * parent, so the caller must attach it.
     */
    fun getSharingView(mainActivity: MainActivity, numberOfPoints: Int = 5): View {
        val inflater = mainActivity.layoutInflater
        val view = inflater.inflate(R.layout.sharing_card, null)

        val points = view.findViewById<TextView>(R.id.textViewPoints)
        if (numberOfPoints > 1) {
            points.text = mainActivity.getString(R.string.points, numberOfPoints)
        } else {
            points.setText(R.string.point)
        }

        // Dismisses nothing itself; it only calls MainActivity.hideInfoLayout.
        view.findViewById<Button>(R.id.btnGotIt).setOnClickListener { mainActivity.hideInfoLayout() }
        view.findViewById<Button>(R.id.imageButtonEarnMore).setOnClickListener {
            showCustomDialog(mainActivity, R.layout.dialog_points)
        }

        return view
    }

    /**
     * Passes null texts, so the layout keeps its own title, subtitle and button text. The layout
     * must still contain btnGotIt.
     */
    fun showCustomDialog(context: Context, layoutRes: Int, dialogToDismiss: Dialog? = null) {
        showCustomDialog(context, layoutRes, null, null, null, dialogToDismiss)
    }

    fun showSharingDialog(context: Context, numberOfPoints: Int = 5) {
        val dialog = Dialog(context, R.style.CustomDialogTheme)
        dialog.setContentView(R.layout.dialog_sharing)

        val points = dialog.findViewById<TextView>(R.id.textViewPoints)
        if (numberOfPoints > 1) {
            points.text = context.getString(R.string.points, numberOfPoints)
        } else {
            points.setText(R.string.point)
        }

        dialog.findViewById<Button>(R.id.btnGotIt).setOnClickListener { dialog.dismiss() }
        dialog.findViewById<Button>(R.id.imageButtonEarnMore).setOnClickListener {
            // Passing this dialog makes the points dialog hide it and show it again when the
            // points button is pressed.
            showCustomDialog(context, R.layout.dialog_points, dialog)
        }

        dialog.showAlive()
    }

    /**
     * Unlike the private builder, this never dismisses dialogToDismiss; it only shows it again
     * when Close is pressed.
     */
    fun showVotedDialog(context: Context, dialogToDismiss: Dialog?, tipType: DM.TipType,
                        profileImageURL: String, profileName: String) {
        val dialog = Dialog(context, R.style.CustomDialogTheme)
        dialog.setContentView(R.layout.dialog_voted)

        dialog.showAlive()

        val buttonClose = dialog.findViewById<Button>(R.id.buttonClose)
        val imageButtonEarnMore = dialog.findViewById<Button>(R.id.imageButtonEarnMore)
        val imageViewHeader = dialog.findViewById<ImageView>(R.id.imageViewHeader)
        val textViewHeader = dialog.findViewById<TextView>(R.id.textViewHeader)
        val imageViewProfile = dialog.findViewById<ImageView>(R.id.imageViewProfile)
        val textViewName = dialog.findViewById<TextView>(R.id.dialogTitle)

        // Only SUGGESTION changes the header tint and text. Other tip types keep what the layout
        // defines.
        if (tipType == DM.TipType.SUGGESTION) {
            imageViewHeader.imageTintList = ColorStateList.valueOf(ContextCompat.getColor(context,
                R.color.colorAccent
            ))
            textViewHeader.text = context.getString(R.string.jeni_suggests)
        }

        textViewName.text = profileName

        // A blank URL skips the Picasso load and leaves the profile image as the layout sets it.
        if (profileImageURL.isNotBlank()) {
            Picasso.get().load(profileImageURL).transform(CircleImageTransformation()).into(imageViewProfile)
        }

        buttonClose.setOnClickListener {
            dialog.dismiss()
            dialogToDismiss?.show()
        }
        imageButtonEarnMore.setOnClickListener { showCustomDialog(context, R.layout.dialog_points, dialog) }
    }

    /**
     * buttonText defaults to "Got it!". Passing an empty string keeps the layout's own button text
     * instead.
     */
    fun showCustomDialog(context: Context, title: String?, message: String?, buttonText: String = "Got it!", dialogToDismiss: Dialog? = null) {
        showCustomDialog(context, R.layout.dialog_generic, title, message, buttonText, dialogToDismiss)
    }

    /**
     * The layout must contain btnGotIt, because its listener is set on every call. dialogTitle and
     * dialogSubtitle are looked up only when the matching text is non-empty.
     */
    private fun showCustomDialog(context: Context, layoutRes: Int, title: String?, description: String?,
                                 actionButtonTitle: String?, dialogToDismiss: Dialog?) {
        val dialog = Dialog(context, R.style.CustomDialogTheme)
        dialog.setContentView(layoutRes)

        val buttonGotIt = dialog.findViewById<Button>(R.id.btnGotIt)

        // The title view is made visible only when a title is given. A null or empty title leaves
        // its visibility as the layout sets it.
        title?.takeIf(String::isNotEmpty)?.let {
            dialog.findViewById<TextView>(R.id.dialogTitle).apply {
                visibility = View.VISIBLE
                text = it
            }
        }
        description?.takeIf(String::isNotEmpty)?.let { dialog.findViewById<TextView>(R.id.dialogSubtitle).text = it }
        actionButtonTitle?.takeIf(String::isNotEmpty)?.let { buttonGotIt.text = it }

        buttonGotIt.setOnClickListener {
            dialog.dismiss()
            dialogToDismiss?.show()
        }

        // Hiding the previous dialog before showing this one keeps one of them on screen, and the
        // button listener above reverses the swap. Example: the sharing dialog opens points and
        // the sharing dialog hides; Got it on points closes points and shows the sharing dialog
        // again.
        dialogToDismiss?.dismiss()

        dialog.showAlive()
    }
}
