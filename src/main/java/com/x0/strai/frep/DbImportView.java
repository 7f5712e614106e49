/*
 * Builds the import form for a ".frepdb" file: a file path, status and reason texts, an optional
 * password field, and Import and Cancel buttons. The host owns the import decision: it receives
 * the picker's file clicks through setOnFileItemClickListener, sets the path, and reports whether
 * the import may go ahead through setImportState. The Import button is enabled only while forced
 * is true. The user can also make it true by confirming the force-import dialog, which opens from
 * the status or reason text. Only one dialog, the file picker or the confirmation, can be open at
 * a time.
 */
package com.x0.strai.frep;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

public class DbImportView extends LinearLayout {

    private LinearLayout passwordLayout = null;
    private EditText passwordEdit = null;
    private TextView titleView = null;
    private TextView pathView = null, statusView = null, reasonView = null;
    private String filePath = null, statusMessage = "", reasonMessage = "";

    private Button browseButton = null, applyButton = null, cancelButton = null;

    /**
     * forced enables the Import button; passwordEnabled shows the password row and makes
     * getPassword return its text.
     */
    private boolean forced = false, passwordEnabled = false;


    /**
     * Listeners set by the host; each is called only when it is not null.
     */
    private AdapterView.OnItemClickListener fileItemListener = null;
    private OnClickListener applyListener = null, cancelListener = null;

    /**
     * Used by both the file picker and the force-import confirmation, and each show method returns
     * early while either one is showing.
     */
    private Dialog dialog = null;
    private boolean pickerReady = true;


    /**
     * True only for a non-null path to an existing, readable file or folder.
     */
    private boolean hasValidFile()
    {
        if ( getFilePath() == null ) {
            return false;
        }
        File file = new File( getFilePath() );
        if ( file.exists() == true && file.canRead() == true ) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Handles only the first pick while the dialog is open. The host's listener receives the
     * picker view rather than the clicked row, and is expected to set the path before updateViews
     * refreshes the label.
     */
    private void showFilePicker()
    {
        if ( dialog != null && dialog.isShowing() == true ) {
            return;
        }

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        final StrFileListView picker
                = (StrFileListView) inflater.inflate(R.layout.filelist, null);
        picker.setTitle(R.string.s_dialog_selectimportfile);
        picker.setFileExtensionAllowFilter( new String[]{ ".frepdb" } );
        picker.setDefaultIcon( R.drawable.ic_file, false );
        picker.setStartPath
                ( Environment.getExternalStorageDirectory().getAbsolutePath(), true );
        picker.setPreferenceName( "importfilepath" );

        picker.setOnFileItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick (AdapterView<?> parent, View view, int position, long id) {
                if ( pickerReady == true ) {
                    return;
                } else {
                    pickerReady = true;
                    // The host decides what a pick means; without a listener the picker closes and
                    // the path is left as it was.
                    if ( fileItemListener != null ) {
                        fileItemListener.onItemClick(parent, picker, position, id);
                    }
                    updateViews();
                    dialog.dismiss();
                }
            }
        });

        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder( getContext() )
                .setView(picker)
                .setCancelable(true);
        dialog = dlgBuilder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel (DialogInterface dialog) {
                pickerReady = true;
            }
        });

        pickerReady = false;
        dialog.show();
    }

    /**
     * Opens only when the import is not yet allowed and the chosen file exists and is readable.
     */
    private void showForceImportDialog()
    {
        if ( dialog != null && dialog.isShowing() == true ) {
            return;
        }

        if ( forced != true && hasValidFile() == true ) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout confirmView
                    = (LinearLayout) inflater.inflate(R.layout.forceimportconfirm, null);

            AlertDialog.Builder dlgBuilder = new AlertDialog.Builder( getContext() )
                    .setView(confirmView)
                    .setCancelable(true)
                    .setNegativeButton( R.string.cancel, null )
                    .setPositiveButton( R.string.s_dialog_forcetoimport, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which)
                        {
                            // Acts only on the first tap; the pickerReady flag is shared with the
                            // file picker.
                            if ( pickerReady == true ) {
                                return;
                            } else {
                                pickerReady = true;

                                dialog.dismiss();

                                // Set after the dialog is dismissed. updateViews then enables the
                                // Import button.
                                forced = true;
                                updateViews();
                            }
                        }
                    } );
            dialog = dlgBuilder.create();
            dialog.setCanceledOnTouchOutside(true);

            pickerReady = false;
            dialog.show();

            // highlight the force-import button
            AlertDialog alertDialog = (AlertDialog)dialog;
            Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if ( b != null ) {
                b.setTextColor(getResources().getColor(R.color.text_delete));
            }
        }
    }


    /**
     * The buttons call these when tapped; passing null makes a button do nothing.
     */
    public void setButtonListeners
            ( OnClickListener apply, OnClickListener cancel )
    {
        applyListener = apply;
        cancelListener = cancel;
    }

    /**
     * Null status or reason becomes an empty string. Since updateViews skips an empty status, the
     * status label keeps its previous text, while the reason label is hidden.
     */
    public void setImportState
            ( boolean isForced, boolean isPasswordEnabled, CharSequence status, CharSequence reason )
    {
        forced = isForced;
        passwordEnabled = isPasswordEnabled;

        statusMessage = "";
        reasonMessage = "";

        if ( status != null ) {
            statusMessage = status.toString();
        }
        if ( reason != null ) {
            reasonMessage = reason.toString();
        }
        updateViews();
    }

    public boolean isForced()
    {
        return forced;
    }
    public boolean isPasswordEnabled()
    {
        return passwordEnabled;
    }


    /**
     * Pushes the fields into the views. Each view is updated only if it exists, so this is safe to
     * call before inflation finishes. An empty path shows the "select by browse" hint instead.
     */
    public void updateViews()
    {
        if ( applyButton != null ) {
            // Import is allowed only after the host or the user has set forced to true.
            applyButton.setEnabled( forced );
            applyButton.setClickable( forced );
        }

        if ( pathView != null ) {
            if ( filePath != null && filePath.length() > 0 ) {
                pathView.setText( filePath );
            } else {
                pathView.setText( R.string.s_selectbybrowse );
            }
        }

        if ( statusView != null ) {
            if ( statusMessage != null && statusMessage.length() > 0 ) {
                statusView.setText( statusMessage );
            }
        }

        if ( reasonView != null ) {
            if ( reasonMessage != null && reasonMessage.length() > 0 ) {
                reasonView.setVisibility( View.VISIBLE );
                reasonView.setText( reasonMessage );
            } else {
                reasonView.setVisibility( View.GONE );
            }
        }

        if ( passwordLayout != null ) {
            int visibility = ( passwordEnabled == true ? View.VISIBLE : View.GONE );
            passwordLayout.setVisibility( visibility );
        }
    }

    public String getFilePath()
    {
        return filePath;
    }

    /**
     * Null means the archive has no password. Otherwise it returns whatever is typed, which may be
     * an empty string.
     */
    protected String getPassword()
    {
        if ( passwordEnabled != true ) {    // non-encrypted archive
            return null;
        } else {                            // password is provided
            return passwordEdit.getText().toString();
        }
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        titleView = (TextView) findViewById(R.id.tv_title);
        pathView = (TextView) findViewById(R.id.tv_path);
        statusView = (TextView) findViewById(R.id.tv_status);
        reasonView = (TextView) findViewById(R.id.tv_reason);

        passwordLayout = (LinearLayout) findViewById(R.id.ll_password);
        passwordEdit = (EditText) findViewById(R.id.editText_password);

        browseButton = (Button) findViewById(R.id.button_browse);
        browseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View view) {
                showFilePicker();
            }
        });

        // The label is set here in code, so the layout's own text is replaced.
        applyButton = (Button) findViewById(R.id.button_apply);
        applyButton.setText(R.string.s_menu_import);
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View view) {
                if ( applyListener != null ) {
                    applyListener.onClick(view);
                }
            }
        });

        cancelButton = (Button) findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View view) {
                if ( cancelListener != null ) {
                    cancelListener.onClick(view);
                }
            }
        });

        if ( pathView != null ) {
            pathView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    // Tapping the path opens the picker only when no readable file is chosen yet.
                    if ( hasValidFile() != true ) {
                        showFilePicker();
                    }
                }
            });
        }

        if ( statusView != null ) {
            statusView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    // With no readable file the picker opens first. The force dialog then returns
                    // early, because the shared dialog is already showing, so the user picks a
                    // file and taps again to confirm.
                    if ( hasValidFile() != true ) {
                        showFilePicker();
                    }
                    if ( forced != true ) {
                        showForceImportDialog();
                    }
                }
            });
        }

        if ( reasonView != null ) {
            reasonView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    if ( forced != true ) {
                        showForceImportDialog();
                    }
                }
            });
        }

        // Fills the views from the current fields, so state set before inflation is shown.
        updateViews();
    }


    public DbImportView(Context context)
    {
        this(context, null);
    }

    public DbImportView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        init();
    }

    private void init()
    {
    }


    /**
     * Like the message setters below, this only stores the value; call updateViews or
     * setImportState to show it.
     */
    public void setFilePath( String path )
    {
        filePath = path;
    }

    public void setOnFileItemClickListener( AdapterView.OnItemClickListener listener )
    {
        fileItemListener = listener;
    }
    public void setReasonMessage( String message )
    {
        reasonMessage = message;
    }
    public void setStatusMessage( String message )
    {
        statusMessage = message;
    }

    public void setTitle( int resId )
    {
        if ( titleView != null ) {
            titleView.setText( resId );
        }
    }
}
