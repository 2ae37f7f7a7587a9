package app.cache.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import app.cache.db.DatabaseWrapper;
import app.cache.model.SavedMail;
import app.cache.model.Settings;
import app.cache.util.DateUtils;

import com.velnefen.velnefen.R;

import java.util.ArrayList;

/**
 * An adapter for lists of mails, with group based on date or sender
 */
public class MailAdapter extends GroupedListAdapter<SavedMail> {
	/**
	 * enumeration for mail-sort-order
	 * 
	 */
	public enum MailSort {
		Date, Sender
	}

	private final MailSort sortOrder;

	/**
	 * Constructor
	 * 
	 * @param activity
	 *            The activity used to describe lists on this screen
	 * @param list
	 *            The ListView used to show lists on this screen
	 * @param database
	 *            The cache database
	 * @param preferences
	 *            The settings
	 * @param inflater
	 *            The layout inflater for this screen
	 * @param mails
	 *            The list of mails
	 * @param sort
	 *            the sort order
	 */
	public MailAdapter(Activity activity, ExpandableListView list,
					   DatabaseWrapper database, Settings preferences, LayoutInflater inflater,
					   ArrayList<SavedMail> mails, MailSort sort) {
		super(activity, list, database, preferences, inflater,
				R.layout.mail_row);
		sortOrder = sort;
		// Granularity comes from the dates of the first and last mail, so the list should already
		// be in date order. Fewer than two mails leaves it unset here.
		if (mails.size() >= 2) {
			switch (sortOrder) {
			case Date:
				chooseGranularity(mails.get(mails.size() - 1).getDate(),
						mails.get(0).getDate(), mails.size());
				break;
			default:
				break;
			}
		}
		addAllItems(mails);
	}

	@Override
	protected void initGroup(SavedMail child, GroupInfo group) {
		switch (sortOrder) {
		case Date:
			super.bindDateGroup(group);
			break;
		case Sender:
			group.iconRes = R.drawable.icon_user;
			group.label = child.getFrom();
			// Splits a From of the form "Name <x>". For "Team <t>", pos is 5, the detail becomes
			// "<t>" and the label becomes substring(0, 4), which is "Team". A From with no '<', or
			// one starting with '<', keeps the whole string as the label with an empty detail.
			int pos = group.label.indexOf("<");
			if (pos > 0) {
				group.detail = group.label.substring(pos);
				group.label = group.label.substring(0, pos - 1).trim();
			} else {
				group.detail = "";
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected long groupKey(SavedMail child) {
		switch (sortOrder) {
		case Date:
			return truncateToGranularity(child.getDate());
		case Sender:
			// Mails with identical From strings share a group. The key is that string's hash code.
			return child.getFrom().hashCode();
		default:
			return 0;
		}
	}

	@Override
	protected void bindChild(ChildViews tag, SavedMail child) {
		MailHolder holder = (MailHolder) tag;
		// Unread mails get the new-mail icon.
		if (child.isRead()) {
			holder.typeImage.setImageResource(R.drawable.icon_mail);
		} else {
			holder.typeImage.setImageResource(R.drawable.icon_newmail);
		}
		holder.fromText.setText(child.getFrom());
		holder.subjectText.setText(child.getSubject());
		holder.dateText.setText(DateUtils.formatDateTime(child.getDate()));
	}

	@Override
	protected ChildViews createChildViews(View view) {
		MailHolder holder = new MailHolder();
		holder.typeImage = (ImageView) view.findViewById(R.id.image_type);
		holder.fromText = (TextView) view.findViewById(R.id.text_from);
		holder.subjectText = (TextView) view.findViewById(R.id.text_subject);
		holder.dateText = (TextView) view.findViewById(R.id.text_date);
		return holder;
	}

	private class MailHolder extends ChildViews {
		public ImageView typeImage;
		public TextView fromText;
		TextView subjectText;
		public TextView dateText;
	}

}
