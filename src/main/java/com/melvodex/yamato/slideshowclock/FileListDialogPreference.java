/*
 * Shows a caller-supplied list of strings inside a preference dialog, with a button that clears
 * the list after a confirmation dialog. setList must run before the dialog opens, or
 * onCreateDialogView has no ListView to add. When the dialog closes, the number of entries left is
 * persisted as the preference's int value.
 */
package com.melvodex.yamato.slideshowclock;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

public class FileListDialogPreference extends DialogPreference{

		private LinearLayout mLayout;
		private ListView mListView;
		private Button mDelButton;
		private Context mContext;
		private int mPosition;

	public FileListDialogPreference( Context context,  AttributeSet attrs) {
			super(context, attrs);
			mContext = context;
			// With no negative text the dialog shows no cancel button.
			this.setNegativeButtonText(null);
		}

		@Override
		protected View onCreateDialogView() {

			mLayout = new LinearLayout(mContext);
			mLayout.setOrientation(LinearLayout.VERTICAL);

			if( mListView != null ) {
				// The same ListView is added again on every opening; this works only because
				// onDialogClosed detaches it from the previous layout first.
				mLayout.addView(mListView);

				mDelButton = new Button(mContext);
				mDelButton.setText(R.string.opt_gp_errfiles_clear);

				mDelButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {


						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
						alertDialogBuilder.setIcon(android.R.drawable.ic_media_play);
						String message = mContext.getString( R.string.msg_ask_delerrlist_dialog_msg );
						alertDialogBuilder.setMessage(message).setTitle(R.string.msg_ask_delerrlist_title);
						alertDialogBuilder.setPositiveButton(R.string.def_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Only OK clears the list; cancel and dismiss do nothing.
								delAllItem();
							}
						});
						alertDialogBuilder.setNegativeButton(R.string.def_cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						alertDialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
							}
						});

						AlertDialog alertDialog = alertDialogBuilder.create();
						alertDialog.show();
					}
				});

				mLayout.addView(mDelButton);
			}
			return mLayout;
		}

		@Override
		protected void onDialogClosed(boolean positiveResult) {
			mLayout.removeAllViews();
			if( mListView != null  ) {
				ArrayAdapter<String> adapter = (ArrayAdapter<String>) mListView.getAdapter();
				// The count is stored whatever positiveResult is: three untouched entries persist
				// 3, and after clearing it persists 0.
				persistInt( adapter.getCount() );
			}
		}

		protected void delAllItem(){
			if( mListView != null ) {
				ArrayAdapter<String> adapter = (ArrayAdapter<String>) mListView.getAdapter();
				if(adapter != null )  {
					adapter.clear();
					mLayout.removeAllViews();
				}
			}
		}

		protected void setList( ArrayList<String> valList ){
			// Each call builds a new adapter and ListView and drops any earlier list; entries show
			// one per row in list order.
			ArrayAdapter<String> adapter = new ArrayAdapter<String>( mContext, android.R.layout.simple_list_item_1 );

			for (int i = 0; i < valList.size(); i++) {
				adapter.add(valList.get(i));
			}

			mListView = new ListView(mContext);
			mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			mListView.setAdapter(adapter);
		}
	}
