/*
 * Builds the export form for writing records to a ".frepdb" file: a target folder, a file name, an
 * option to export only the checked entries, and an optional password. The host must call
 * setPreferenceName after inflation to load the last saved folder; that folder then lives in
 * dirPath until savePrefs writes it back under that key. Browsing opens a file-list dialog that
 * either takes the folder being viewed or takes an existing file's folder and base name. The host
 * reads the results with getFilePath, getFingerList and getPassword.
 */
package com.x0.strai.frep;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class DbExportView extends LinearLayout {

    private TextView titleView = null;
    private TextView pathView = null;
    private TextView statusView = null;
    private TextView passwordView = null;

    private EditText fileNameEdit = null;
    private EditText passwordEdit = null;

    private CheckBox onlyCheckedBox = null;
    private CheckBox passwordBox = null;

    /**
     * Fallback folder for setPreferenceName; it starts as the external storage root and is
     * replaced only by a readable directory passed to setDefaultDir.
     */
    private String defaultDir = Environment.getExternalStorageDirectory().getAbsolutePath(), dirPath = null;

    private Button browseButton = null;

    /**
     * Status texts shown under the only-checked box, chosen by its current state in updateStatus.
     */
    private CharSequence checkedMessage = null, uncheckedMessage = null;
    private ArrayList<FunctionInfo> fingers = null;

    /**
     * Created in the constructor, so setPreferenceName and savePrefs can read and write the stored
     * folder under preferenceName at any time after construction.
     */
    SharedPreferences prefs = null;
    String preferenceName = null;

    private Dialog dialog = null;
    /**
     * False only while the picker dialog is open and unanswered, so the first click acts and any
     * later click in the same dialog is ignored; cancelling sets it back to true.
     */
    private boolean pickerReady = true;


    /**
     * A null, missing, non-directory or unreadable path gives false, and the path is then never
     * stored.
     */
    private static boolean isReadableDir(File dir)
    {
        return ( dir != null && dir.exists() == true
                && dir.isDirectory() == true && dir.canRead() == true );
    }

    private void updateStatus(boolean isChecked)
    {
        statusView.setText( isChecked ? checkedMessage : uncheckedMessage );
    }

    private void initPrefs()
    {
        prefs = getContext().getSharedPreferences("exportpath", Context.MODE_PRIVATE);
    }

    /**
     * When checked, the box shows a lock icon and no label, and the password label and field are
     * shown; when unchecked, it shows a plain box with the "tap to set password" text, and both
     * password views are removed from the layout.
     */
    private void updatePasswordState(boolean isChecked)
    {
        passwordBox.setButtonDrawable(isChecked
                ? android.R.drawable.ic_lock_lock
                : android.R.drawable.checkbox_off_background);
        if ( isChecked == true ) {
            passwordBox.setText("");
        } else {
            passwordBox.setText(R.string.s_edit_taptosetpassword);
        }
        int visibility = ( isChecked == true ? View.VISIBLE : View.GONE );
        passwordView.setVisibility( visibility );
        passwordEdit.setVisibility( visibility );
    }


    /**
     * Only one picker can be open at a time: a second browse tap while the dialog is showing does
     * nothing.
     */
    private void showDirPicker()
    {
        if ( dialog != null && dialog.isShowing() == true ) {
            return;
        }

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        final StrFileListView picker
                = (StrFileListView) inflater.inflate(R.layout.filelist, null);
        picker.setTitle(R.string.s_dialog_selectsavedir);
        picker.setFileExtensionAllowFilter( new String[]{ ".frepdb" } );
        picker.setStartPath
                ( Environment.getExternalStorageDirectory().getAbsolutePath(), false );
        picker.setPreferenceName( "exportfilepath" );

        picker.setActionButton
                ( getResources().getText(R.string.s_savetohere), new OnClickListener() {
            @Override
            public void onClick (View v) {
                if ( pickerReady == true ) {
                    return;
                } else {
                    pickerReady = true;
                    // Takes the folder the picker is currently showing, so the file name field is
                    // left as it is.
                    dirPath = picker.getCurrentPath().getPath();
                    pathView.setText(dirPath);
                    dialog.dismiss();
                }
            }
        } );

        picker.setOnFileItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick (AdapterView<?> parent, View view, int position, long id) {
                if ( pickerReady == true ) {
                    return;
                } else {
                    pickerReady = true;
                    File path = (File) parent.getItemAtPosition(position);
                    // Picking an existing file takes its folder and its name without the last
                    // extension, e.g. "backup.frepdb" becomes "backup"; a name whose only dot is
                    // the first character, such as ".frepdb", is kept whole.
                    dirPath = path.getParent();
                    pathView.setText(dirPath);
                    int idx = path.getName().lastIndexOf(".");
                    if (idx > 0) {
                        fileNameEdit.setText(path.getName().substring(0, idx));
                    } else {
                        fileNameEdit.setText(path.getName());
                    }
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

        // Set just before showing, so that clicks are only handled once the dialog is open.
        pickerReady = false;
        dialog.show();
    }


    /**
     * Forces a password on: the box is ticked and can no longer be changed by the user. Passing
     * false does nothing and does not unlock it.
     */
    public void lockPassword(boolean isLocked)
    {
        if ( isLocked == true ) {
            passwordBox.setChecked( true );
            passwordBox.setClickable( false );
            passwordBox.setEnabled( false );
            passwordBox.setFocusable( false );
            updatePasswordState( true );
        }
    }

    /**
     * The only-checked box is enabled only when checkedDefault is true, so with false it stays
     * unticked and locked, and getFingerList then returns null.
     */
    public void setFingerOptions
            ( boolean checkedDefault, CharSequence checkedMsg,
              CharSequence uncheckedMsg, ArrayList<FunctionInfo> finger )
    {
        if ( onlyCheckedBox != null ) {
            onlyCheckedBox.setChecked( checkedDefault );
            onlyCheckedBox.setEnabled( checkedDefault );
        }
        checkedMessage = checkedMsg;
        uncheckedMessage = uncheckedMsg;
        fingers = finger;
        updateStatus( checkedDefault );
    }


    public boolean isOnlyChecked()
    {
        if ( onlyCheckedBox != null ) {
            return onlyCheckedBox.isChecked();
        } else {
            return false;
        }
    }


    /**
     * On success the label shows the absolute path with a trailing separator, while dirPath keeps
     * the path exactly as passed; getFilePath adds the separator itself when it is missing.
     */
    public boolean setDirPath(String path)
    {
        File dir = new File( path );
        if ( isReadableDir( dir ) == true ) {
            pathView.setText(dir.getAbsolutePath() + File.separator);
            dirPath = path;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Does nothing when no preference name has been set or the name is empty.
     */
    public void savePrefs()
    {
        if ( prefs != null && preferenceName != null && preferenceName.length() > 0 ) {
            prefs.edit().putString(preferenceName, dirPath).commit();
        }
    }

    public String getDirPath()
    {
        return dirPath;
    }

    /**
     * Joins the folder, the typed name and ".frepdb", e.g. "/sdcard" and "records" give
     * "/sdcard/records.frepdb"; with an empty name only the folder with its separator is returned,
     * e.g. "/sdcard/".
     */
    public String getFilePath()
    {
        String wPath = dirPath;
        if ( wPath.endsWith(File.separator) == false ) {
            wPath += File.separator;
        }
        if ( fileNameEdit.getText().length() > 0 ) {
            return wPath + fileNameEdit.getText() + ".frepdb";
        } else {
            return wPath;
        }
    }

    /**
     * Null means every entry is exported; the list passed to setFingerOptions is returned only
     * while the only-checked box is ticked.
     */
    public ArrayList<FunctionInfo> getFingerList()
    {
        if ( isOnlyChecked() == true ) {
            return fingers;
        } else {
            return null;
        }
    }

    /**
     * Null means no encryption; when the box is ticked the field's text is returned, which may be
     * an empty string.
     */
    protected String getPassword()
    {
        if ( passwordBox.isChecked() != true ) {    // non-encrypted archive
            return null;
        } else {                                    // password is provided
            return passwordEdit.getText().toString();
        }
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        titleView = (TextView) findViewById(R.id.tv_title);
        pathView = (TextView) findViewById(R.id.tv_path);
        statusView = (TextView) findViewById(R.id.tv_chkmsg);
        passwordView = (TextView) findViewById(R.id.tv_password);

        browseButton = (Button) findViewById(R.id.button_browse);
        browseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View view) {
                showDirPicker();
            }
        });

        fileNameEdit = (EditText) findViewById(R.id.editText_filename);
        if ( fileNameEdit != null ) {
            fileNameEdit.setFocusable(true);
            fileNameEdit.setFocusableInTouchMode(true);
            fileNameEdit.setEnabled(true);
            // Default file name, so an export is possible without typing anything.
            fileNameEdit.setText("records");
        }

        onlyCheckedBox = (CheckBox) findViewById(R.id.checkBox_onlychecked);
        if ( onlyCheckedBox != null ) {
            onlyCheckedBox
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged
                                (CompoundButton buttonView, boolean isChecked)
                        {
                            updateStatus( isChecked );
                        }
                    });
        }

        passwordBox = (CheckBox) findViewById(R.id.checkBox_password);
        if ( passwordBox != null ) {
            passwordBox
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged
                                (CompoundButton buttonView, boolean isChecked)
                        {
                            updatePasswordState( isChecked );
                        }
                    });
        }

        passwordEdit = (EditText) findViewById(R.id.editText_password);
        if ( passwordBox != null ) {
            // Runs after passwordEdit is found, because updatePasswordState changes that field's
            // visibility.
            updatePasswordState( passwordBox.isChecked() );
        }
    }


    public DbExportView(Context context)
    {
        this(context, null);
    }

    public DbExportView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        initPrefs();
    }


    /**
     * A path that isn't a readable directory is ignored, and the previous default stays.
     */
    public void setDefaultDir( String defaultPath  )
    {
        File dir = new File( defaultPath );
        if ( isReadableDir( dir ) == true ) {
            defaultDir = defaultPath;
        }
    }
    public void setFileName( String fileName )
    {
        fileNameEdit.setText( fileName );
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener listener)
    {
        fileNameEdit.setOnEditorActionListener(listener);
    }
    /**
     * Forwards focus changes of both text fields instead of the layout itself, so the host can
     * react when either field loses focus.
     */
    @Override
    public void setOnFocusChangeListener(android.view.View.OnFocusChangeListener listener)
    {
        fileNameEdit.setOnFocusChangeListener(listener);
        passwordEdit.setOnFocusChangeListener(listener);
    }


    /**
     * Tries three folders in order: the stored one, or the default when nothing is stored; then
     * the default; then the external storage root. The first readable one becomes dirPath. If none
     * is readable, dirPath keeps its previous value.
     */
    public void setPreferenceName(String name)
    {
        preferenceName = name;
        String path = prefs.getString( name, null );
        if ( setDirPath( ( path != null ) ? path : defaultDir ) != true
                && setDirPath( defaultDir ) != true ) {
            setDirPath( Environment.getExternalStorageDirectory().getAbsolutePath() );
        }
    }

    public void setTitle( int resId )
    {
        if ( titleView != null ) {
            titleView.setText( resId );
        }
    }
}
