/*
 * Serves a ViewPager from cards built ahead of time: addCard inflates a card, records it alongside
 * its content, title and inner container at the same index, and notifies the pager.
 * instantiateItem attaches the stored view and destroyItem only detaches it, so each card view is
 * kept and reused for its position. The lists only grow, and every position-based getter indexes
 * them directly, so an index outside 0 to getCount() minus 1 throws.
 */
package com.sollavex.filemanager.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.sollavex.filemanager.R;

import java.util.ArrayList;

public class CardPagerAdapter extends androidx.viewpager.widget.PagerAdapter {

    /**
     * Holds the content strings only to give getCount its size; the other three lists are kept at
     * the same length by addCard.
     */
    private final ArrayList<Object> items;
    private final ArrayList<String> titles;
    private final Context context;
    private final ArrayList<View> views;
    private final ArrayList<LinearLayout> containers;

    public CardPagerAdapter(Context context) {
        this.context = context;
        items = new ArrayList<>();
        titles = new ArrayList<>();
        views = new ArrayList<>();
        containers = new ArrayList<>();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View item = views.get(position);
        container.addView(item);
        return item;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // instantiateItem returns the view itself as the page object, so a page matches only by reference
        // identity.
        return view == o;
    }

    /**
     * The container is passed only as the inflation parent for layout parameters; the card is not
     * attached until the pager calls instantiateItem.
     */
    public void addCard(ViewGroup container, String content, String title) {
        items.add(content);
        titles.add(title);
        View cardView = LayoutInflater.from(context).inflate(R.layout.item_card_container,
                container, false);
        views.add(cardView);
        LinearLayout cardContainer = (LinearLayout) cardView.findViewById(R.id.card_container);
        containers.add(cardContainer);
        notifyDataSetChanged();
    }

    /**
     * Returns the card's inner LinearLayout, which callers fill with the card's content.
     */
    public LinearLayout getCardContainer(int position) {
        return containers.get(position);
    }

    public View getCardView(int position) {
        return views.get(position);
    }
}
