/*
 * Offers the camera's aspect ratios as a single-choice dialog. newInstance flattens the ratio set
 * into argument arrays. onCreateDialog rebuilds AspectRatio objects from those arrays and marks
 * the current ratio. A tap hands the chosen ratio to the hosting activity and dismisses the
 * dialog.
 */
package com.pelroria.fds;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.google.android.cameraview.AspectRatio;

import java.util.Set;

/**
 * Lists the camera's aspect ratios with the current one checked; a pick goes to the activity's
 * onAspectRatioSelected.
 */
public class AspectRatioDialog extends DialogFragment {

    public interface AspectRatioListener {
        void onAspectRatioSelected(AspectRatio ratio);
    }

    /**
     * Ratios travel as two parallel int arrays because a Bundle holds int arrays but not
     * AspectRatio objects. Index i of xs and ys is one ratio, in the set's iteration order, and
     * fragment arguments come back when the fragment is recreated.
     */
    public static AspectRatioDialog newInstance(Set<AspectRatio> ratios, AspectRatio current) {
        int[] xs = new int[ratios.size()];
        int[] ys = new int[ratios.size()];
        int i = 0;
        for (AspectRatio ratio : ratios) {
            xs[i] = ratio.x;
            ys[i] = ratio.y;
            i++;
        }
        Bundle args = new Bundle();
        args.putIntArray("x", xs);
        args.putIntArray("y", ys);
        args.putInt("currentX", current.x);
        args.putInt("currentY", current.y);
        AspectRatioDialog dialog = new AspectRatioDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        int[] xs = args.getIntArray("x");
        int[] ys = args.getIntArray("y");
        final AspectRatio[] ratios = new AspectRatio[xs.length];
        String[] labels = new String[xs.length];
        // Stays -1 when the current ratio is not among the listed ones, so no item starts checked.
        int checked = -1;
        for (int i = 0; i < xs.length; i++) {
            ratios[i] = new AspectRatio(xs[i], ys[i]);
            labels[i] = ratios[i].toString();
            if (xs[i] == args.getInt("currentX") && ys[i] == args.getInt("currentY")) {
                checked = i;
            }
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.aspect_ratio)
                .setSingleChoiceItems(labels, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((AspectRatioListener) getActivity()).onAspectRatioSelected(ratios[which]);
                        dialog.dismiss();
                    }
                })
                .create();
    }
}
