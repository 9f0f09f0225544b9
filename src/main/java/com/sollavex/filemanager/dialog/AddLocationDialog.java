/*
 * Shows a list dialog of locations the user can add, either cloud or remote network, chosen by the
 * StorageLocation that one of the two factories stores in the arguments. onAttach copies that
 * value into the location field. onCreateDialog, which the fragment lifecycle runs after attach,
 * uses it to pick the adapter and the title. Tapping an entry hands the item's type and extra to
 * the host MainActivity's location opener.
 */
package com.sollavex.filemanager.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.activity.MainActivity;
import com.sollavex.filemanager.widget.LocationAdapter;

public class AddLocationDialog extends DialogFragment {

    /**
     * Set in onAttach; any value other than CLOUD is treated as the remote case in onCreateDialog.
     */
    private StorageLocation location;

    /**
     * The kind is kept only in the arguments bundle, so it is restored when the fragment is
     * recreated.
     */
    public static AddLocationDialog newCloudInstance() {
        AddLocationDialog dialog = new AddLocationDialog();
        Bundle bundle = new Bundle();
        bundle.putSerializable("LOCATION", StorageLocation.CLOUD);
        dialog.setArguments(bundle);
        return dialog;
    }

    public static AddLocationDialog newRemoteInstance() {
        AddLocationDialog dialog = new AddLocationDialog();
        Bundle bundle = new Bundle();
        bundle.putSerializable("LOCATION", StorageLocation.REMOTE);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        final LocationAdapter listAdapter = location == StorageLocation.CLOUD ? LocationAdapter.createCloudLocations(builder.getContext()) : LocationAdapter.createNetworkLocations(builder.getContext());
        builder.setAdapter(listAdapter, new ConfirmClickListener() {
            @Override
            public void onConfirm(final DialogInterface dialog, final int which) {
                // A tap that arrives after the fragment has been detached is dropped, because
                // getActivity would no longer return the host.
                if (!AddLocationDialog.this.isAdded()) {
                    return;
                }
                final LocationAdapter.Location item = listAdapter.getItem(which);

                // A host that is not MainActivity gets no callback for the chosen item.
                if (getActivity() instanceof MainActivity) {
                    MainActivity activity = (MainActivity) AddLocationDialog.this.getActivity();
                    activity.getLocationOpener().open(item.type, item.extra);
                }
            }
        });
        if (location == StorageLocation.CLOUD) {
            builder.setTitle(R.string.dialog_title_add_cloud);
        } else {
            builder.setTitle(R.string.dialog_title_add_remote);
        }
        builder.setCancelable(true);
        AlertDialog dialog = builder.create();
        // With setCancelable(true) above, both the back key and a touch outside close the dialog.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        location = (StorageLocation) getArguments().getSerializable("LOCATION");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

}
