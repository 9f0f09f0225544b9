/*
 * Lists ad partners as a two-level expandable list, where each row has a button that opens its
 * privacy page in another app. loadPartners builds an ordered list of group companies and a map
 * from each group name to its child companies. The first group's children come from the ad
 * providers known to GdprConsentHelper. onCreateDialog hands both collections to PartnerAdapter,
 * which finds a group's children by looking up the group's name in the map. The dialog is always
 * cancelable and has a single OK button.
 */
package com.sollavex.filemanager.ads;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.ads.consent.AdProvider;
import com.sollavex.filemanager.R;
import com.sollavex.filemanager.dialog.ConfirmClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PartnersDialog extends DialogFragment {

    /**
     * Pairs a display name with a policy URL; for a group entry the name also serves as the map
     * key.
     */
    private static class Company{

        private Company(String name, String url) {
            this.name = name;
            this.url = url;
        }

        String name;
        String url;

    }

    /**
     * Group rows in display order; a group's position is its index here.
     */
    List<Company> companies;
    /**
     * Child rows for each group, keyed by the group's name.
     */
    Map<String, List<Company>> partnersByGroup;

    /**
     * Every name in companies must be a key in partnersByGroup, because getChild and
     * getChildrenCount look up by company.name and use the result directly. Renaming one side
     * alone breaks the list. This rebuilds both each time onCreateDialog runs.
     */
    private void loadPartners() {

        companies = new ArrayList<>();
        companies.add(new Company("Google", "https://www.google.com/about/company/user-consent-policy.html"));
        companies.add(new Company("MoPub (Twitter)", "https://www.mopub.com/legal/privacy/"));

        List<Company> adPartners = new ArrayList<>();
        // Reads through the helper, so GdprConsentHelper.init must already have run. An empty
        // provider list leaves the first group with zero children.
        for (AdProvider provider : GdprConsentHelper.getInstance().getAdProviders()) {
            adPartners.add(new Company(provider.getName(), provider.getPrivacyPolicyUrlString()));
        }
        partnersByGroup = new HashMap<>();
        partnersByGroup.put("Google", adPartners);

        // The second group gets one fixed child entry.
        List<Company> mopubPartner = new ArrayList<>();
        mopubPartner.add(new Company("MoPub Partners", "https://www.mopub.com/legal/partners/"));
        partnersByGroup.put("MoPub (Twitter)", mopubPartner);

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Use the Builder class for convenient dialog construction
        FragmentActivity activity = getActivity();

        // Must run before the adapter is built, since the adapter keeps references to these two
        // collections rather than copies.
        loadPartners();

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View dialogView = inflater.inflate(R.layout.dialog_gdpr_partners, null, false);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.dialog_partners_title);

        ExpandableListView listView = dialogView.findViewById(R.id.list);
        // The activity is the adapter's context, so the row buttons call startActivity from an
        // activity context.
        listView.setAdapter(new PartnerAdapter(activity, companies, partnersByGroup));

        // onConfirm is empty, so the button adds no work of its own.
        builder.setPositiveButton(
                android.R.string.ok,
                new ConfirmClickListener() {
                    @Override
                    public void onConfirm(DialogInterface dialog, int which) {
                    }
                });

        // Setup Content View
        builder.setView(dialogView);

        // Sets both the fragment-level flag and the dialog-level flags, so a back press or a tap
        // outside closes the dialog.
        setCancelable(true);
        Dialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;

    }

    /**
     * Reads straight from the collections it is given; group and child positions are plain list
     * indices.
     */
    private static class PartnerAdapter extends BaseExpandableListAdapter {

        Context context;
        private Context getContext() { return context; }

        PartnerAdapter(Context context, List<Company> companies, Map<String, List<Company>> partnersByGroup) {
            this.context = context;
            this.companies = companies;
            this.partnersByGroup = partnersByGroup;
        }

        List<Company> companies;
        Map<String, List<Company>> partnersByGroup;

        /**
         * Ids are bare positions, so they are not declared stable.
         */
        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Example: group 1, child 0 takes the second company's name, finds that name's list in
            // the map and returns the list's first entry.
            Company company = (Company) getGroup(groupPosition);
            return partnersByGroup.get(company.name).get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) { return childPosition; }

        @Override
        public View getChildView(int groupPosition, final int childPosition, boolean b, View view, ViewGroup viewGroup) {

            LayoutInflater inflater = LayoutInflater.from(getContext());
            // A new row is inflated on each call, and the passed view is not reused.
            View childView = inflater.inflate(R.layout.item_gdpr_partner, null, false);

            final Company company = (Company) getChild(groupPosition, childPosition);
            TextView name = childView.findViewById(R.id.company);
            name.setText(company.name);
            childView.findViewById(R.id.open_url).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(company.url));
                            // Any exception, for instance when no app can open the URL, is caught
                            // and dropped, so the tap then shows nothing.
                            try {
                                getContext().startActivity(intent);
                            } catch (Exception e) {
                            }

                        }
                    }
            );

            return childView;

        }

        @Override
        public int getChildrenCount(int groupPosition) {
            Company company = (Company) getGroup(groupPosition);
            // Uses the same name lookup as getChild. The size of the mapped list is the count, so
            // the first group's count follows the provider list.
            return partnersByGroup.get(company.name).size();
        }

        @Override
        public Object getGroup(int groupPosition) { return companies.get(groupPosition); }

        @Override
        public int getGroupCount() {
            return companies.size();
        }

        @Override
        public long getGroupId(int groupPosition) { return groupPosition; }

        @Override
        public View getGroupView(int groupPosition, boolean b, View view, ViewGroup viewGroup) {

            LayoutInflater inflater = LayoutInflater.from(getContext());
            // Group rows get the same link button as child rows, pointing at the group company's
            // own URL.
            View groupView = inflater.inflate(R.layout.item_gdpr_group, null, false);

            final Company company = (Company) getGroup(groupPosition);
            TextView name = groupView.findViewById(R.id.company);
            name.setText(company.name);
            groupView.findViewById(R.id.open_url).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(company.url));
                            try {
                                getContext().startActivity(intent);
                            } catch (Exception e) {
                            }

                        }
                    }
            );

            return groupView;

        }

        @Override
        public boolean isChildSelectable(int i, int i1) { return false; }

    }

}
