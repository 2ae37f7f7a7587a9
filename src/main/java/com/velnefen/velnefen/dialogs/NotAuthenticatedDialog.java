package com.velnefen.velnefen.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;

import api.parser.RemoteSync;

import com.velnefen.velnefen.R;

/**
 * Dialog that is shown if session is found to be invalid in query engine
 */
public class NotAuthenticatedDialog extends BaseDialog implements View.OnClickListener
{

  /*
   * (non-Javadoc)
   *
   * @see android.view.View.OnClickListener#onClick(android.view.View)
   */
  @Override
  public void onClick(View sender)
  {
    int id = sender.getId();
    if (id == R.id.button_ok) {
      // The dialog closes and the remote sync cache is flushed only when isQueryBlocked returns
      // false. A true result leaves the dialog open.
      if (!application.isQueryBlocked(getMainActivity())) {
        dismiss();
        // Flush the remote sync cache in the background
        new Thread()
        {
          @Override
          public void run()
          {
            // Runs off the UI thread. getRemoteSync may return null, and then nothing is flushed.
            RemoteSync sync = application.getDownloadManager();
            if (sync != null)
              sync.flushCache();
          }
        }.start();
      }
    } else if (id == R.id.button_cancel) {
      dismiss();
    }
  }

  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View result = inflater.inflate(R.layout.not_authenticated, container, false);
    setIconAndTitleRes(R.drawable.icon_warning, R.string.label_query_not_authenticated_title);
    ((Button) result.findViewById(R.id.button_ok)).setOnClickListener(this);
    ((Button) result.findViewById(R.id.button_cancel)).setOnClickListener(this);
    return result;
  }

  @Override
  public void onStart()
  {
    super.onStart();
  }
}
