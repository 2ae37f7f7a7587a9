/*
 * Shows users in a grouped, expandable list under one of four sort modes. The sort type decides
 * both the group key and how each header is filled. Users are bucketed by insertion date at a
 * granularity chosen in the constructor, by find or hide count rounded through niceStep, or all
 * into a single group. Avatar loading depends on a network check made once at construction. Each
 * row hides the name, alias and count rows that have nothing to show.
 */
package app.cache.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import app.cache.db.DatabaseWrapper;
import app.cache.model.User;
import app.cache.model.Settings;
import app.cache.util.NetworkChecker;

import com.velnefen.velnefen.R;

import java.util.ArrayList;

public class UserAdapter
        extends GroupedListAdapter<User> {
    private final Activity activity4;

    private final UserSortType sortType;
    private final boolean showAvatars;

    public UserAdapter(final Activity activity, final ExpandableListView listView, final DatabaseWrapper cacheStore, final Settings preferences, final LayoutInflater inflater,
                       final ArrayList<User> elements, final UserSortType sortType) {
        super(activity, listView, cacheStore, preferences, inflater, R.layout.user_row);
        activity4 = activity;
        this.sortType = sortType;
        // Granularity is needed only for date grouping and needs two or more users. It reads the
        // insertion dates of the last and first elements.
        if (elements.size() >= 2) {
            switch (sortType) {
                case InsertedDate:
                    chooseGranularity(elements.get(elements.size() - 1).getDateInserted(),
                            elements.get(0).getDateInserted(), elements.size());
                    break;
                case FindCount:
                case HideCount:
                case All:
                    break;
            }
        }
        addAllItems(elements);
        // Checked once; every row's avatar load uses this result.
        showAvatars = new NetworkChecker(activity4).waitForNetwork(false);
    }

    @Override
    protected void initGroup(final User element, final GroupInfo holder) {
        switch (sortType) {
            case InsertedDate:
                super.bindDateGroup(holder);
                break;
            case FindCount:
            case HideCount:
                super.bindCountGroup(holder);
                break;
            // All users share key 1, so this single group gets the user icon and a fixed list
            // label.
            case All:
                holder.iconRes = R.drawable.icon_user;
                holder.label = activity4.getString(R.string.menu_list_select_users);
                break;

        }
    }

    @Override
    protected long groupKey(final User data) {
        // Count modes pass the raw count through niceStep, so users with nearby counts share a
        // group. The All mode returns a constant key so everything lands in one group.
        switch (sortType) {
            case InsertedDate:
                return truncateToGranularity(data.getDateInserted());
            case FindCount:
                return niceStep(data.getFindCount());
            case HideCount:
                return niceStep(data.getHideCount());
            case All:
                return 1L;
        }
        return 0L;
    }

    @Override
    protected void bindChild(final ChildViews views, final User element) {
        final UserViewHolder holder = (UserViewHolder) views;

        element.loadAvatarAsync(activity4, preferences, holder.avatar, this, showAvatars);

        final String name = element.getName();
        // A null name hides the field. Otherwise the HTML is parsed and flattened to plain text
        // with toString, which drops markup and styling.
        if (name == null) {
            holder.userName.setVisibility(View.GONE);
        } else {
            holder.userName.setVisibility(View.VISIBLE);
            holder.userName.setText(HtmlCompat.fromHtml(name, 0).toString());
        }

        final String alias = element.getAlias();
        // The alias and its header appear only when an alias exists and differs from the name. A
        // null name with a non-null alias therefore still shows the alias.
        if (alias != null && !alias.equals(name)) {
            holder.aliasHeader.setVisibility(View.VISIBLE);
            holder.alias.setVisibility(View.VISIBLE);
            holder.alias.setText(HtmlCompat.fromHtml(alias, 0).toString());
        } else {
            holder.aliasHeader.setVisibility(View.GONE);
            holder.alias.setVisibility(View.GONE);
        }

        // A zero count hides its whole table row rather than showing 0; the same rule applies to
        // the hide count below.
        if (element.getFindCount() == 0) {
            holder.foundRow.setVisibility(View.GONE);
        } else {
            holder.foundRow.setVisibility(View.VISIBLE);
            holder.foundCountText.setText(String.valueOf(element.getFindCount()));
        }

        if (element.getHideCount() == 0) {
            holder.ownedRow.setVisibility(View.GONE);
        } else {
            holder.ownedRow.setVisibility(View.VISIBLE);
            holder.ownedCountText.setText(String.valueOf(element.getHideCount()));
        }

    }

    @Override
    protected ChildViews createChildViews(View view) {
        final UserViewHolder holder = new UserViewHolder();
        holder.avatar = view.findViewById(R.id.image_avatar);
        final ImageView flagImage = view.findViewById(R.id.image_flag);
        holder.userName = view.findViewById(R.id.user_name);
        holder.aliasHeader = view.findViewById(R.id.user_alias_header);
        holder.alias = view.findViewById(R.id.user_alias);
        final TextView location = view.findViewById(R.id.user_country);
        holder.foundRow = view.findViewById(R.id.row_foundcount);
        holder.ownedRow = view.findViewById(R.id.row_ownedcaches);
        holder.foundCountText = view.findViewById(R.id.text_foundcount);
        holder.ownedCountText = view.findViewById(R.id.text_ownedcaches);

        return holder;
    }

    public enum UserSortType {
        InsertedDate,
        FindCount,
        HideCount,
        All
    }

    private class UserViewHolder extends ChildViews {
        public ImageView avatar;
        TextView userName;
        TextView aliasHeader;
        TextView alias;
        TableRow foundRow;
        TableRow ownedRow;
        TextView foundCountText;
        TextView ownedCountText;
    }
}
