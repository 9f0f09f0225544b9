/*
 * Shows a form to add or edit a remote server (FTP, SMB, SFTP or WebDAV) and saves it by asking
 * the matching server provider to connect. A factory method fills the fragment arguments, onAttach
 * reads them back (and in edit mode loads the stored FileDetails by key), onCreateDialog builds
 * and prefills the form, and onStart wires the OK and More buttons once the dialog exists. Radio
 * and checkbox listeners copy the form's choices into fields that the OK handler later passes to
 * connect. connect packs everything into a FileDetails and hands it to saveServer with a result
 * listener, and the dialog stays open until that listener reports success.
 */
package com.sollavex.filemanager.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.activity.MainActivity;
import com.sollavex.filemanager.cache.FileDetails;
import com.sollavex.filemanager.cache.FileListCache;
import com.sollavex.filemanager.error.FileSystemException;
import com.sollavex.filemanager.intents.FileObject;
import com.sollavex.filemanager.intents.FileStorage;
import com.sollavex.filemanager.intents.WebDavFileSystem;
import com.sollavex.filemanager.intents.FtpHandler;
import com.sollavex.filemanager.intents.PathUtils;
import com.sollavex.filemanager.intents.SftpFileHelper;
import com.sollavex.filemanager.intents.StorageProviders;
import com.sollavex.filemanager.intents.StorageRoot;
import com.sollavex.filemanager.intents.StreamUtils;
import com.sollavex.filemanager.listener.ClickListener;
import com.sollavex.filemanager.listener.FileOperationListener;
import com.sollavex.filemanager.listener.ResultListener;
import com.sollavex.filemanager.user.SettingsStore;
import com.sollavex.filemanager.util.Logger2;
import com.sollavex.filemanager.widget.CharsetAdapter;
import com.sollavex.filemanager.widget.ServerTypeAdapter;

import java.io.IOException;
import java.io.InputStream;

public class ServerEditDialog extends DialogFragment {
    /**
     * Values stored under the "action" argument; onAttach reads them back, and every later branch
     * on action compares against these two, so any other value falls through to neither mode.
     */
    private static final int ADD_MODE = 1;
    private static final int EDIT_MODE = 2;

    /**
     * Server type from the "location" argument; it decides which layouts are shown, which
     * listeners are attached and which FileDetails fields are filled.
     */
    private StorageLocation location;

    /**
     * ADD_MODE or EDIT_MODE, read in onAttach; onCreateDialog only reads savedLocation when this
     * is EDIT_MODE.
     */
    private int action;
    /**
     * Host and display name come only from newAddInstance's LAN host, so both stay null in edit
     * mode and when no host was picked.
     */
    private String host;
    private String displayName;
    /**
     * Zero in edit mode and for SMB, because only newAddInstance puts a nonzero "port";
     * getPortValue falls back to it when the port text is not a number.
     */
    private int defaultPort;
    private int locationKey;
    /**
     * Stored server loaded in onAttach for EDIT_MODE only; it stays null when adding.
     */
    private FileDetails savedLocation;
    /**
     * Mirrors the anonymous checkbox; when true the OK handler replaces the typed credentials with
     * "anonymous" and an empty password.
     */
    private boolean anonymous;

    private EditText domainEdit;
    private EditText hostEdit;
    private EditText portEdit;
    private EditText usernameEdit;
    private EditText passwordEdit;
    private EditText displayEdit;
    private Spinner charsetSpinner;
    private Spinner protocolSpinner;
    private TextView privateKeyView;

    private RadioButton plainRadio;
    private RadioButton secureRadio;
    /**
     * Set by the FTP mode radios and by the WebDAV and FTP encryption radios; these are the values
     * connect stores, not the radios' states at click time.
     */
    private boolean activeMode;
    private boolean implicitMode;
    private boolean secureConnection;
    /**
     * Becomes true once More has revealed the extra layouts; until then the FTP encryption radios
     * leave the security layout untouched.
     */
    private boolean layoutShown;
    /** FTP only: whether a new server starts as FTPS. */
    private boolean secureDefault;

    /**
     * Spinner shown while connecting; dismissProgress clears it when the result listener fires.
     */
    private ProgressDialog progressDialog;
    /**
     * Saved SFTP key value, or the text of a key file read by loadKeyFile; null or empty means no
     * key, which hasPrivateKey checks.
     */
    private String privateKeyPath;

    /**
     * Edit form for a stored server: the arguments carry the type and the provider index, and
     * onAttach uses both to reload the stored details.
     */
    public static ServerEditDialog newInstance(StorageRoot storageRoot) {
        ServerEditDialog dialog = new ServerEditDialog();

        Bundle args = new Bundle();
        args.putInt("action", EDIT_MODE);
        args.putSerializable("location", storageRoot.getLocation());
        args.putInt("location_key", storageRoot.getIndex());

        dialog.setArguments(args);
        return dialog;
    }

    /**
     * The form for a new server of type: host (and display name) prefilled from a LAN host when
     * one was picked, the type's default port, and for FTP the plain or secure choice the caller
     * made (extra Boolean.FALSE = plain FTP).
     */
    public static ServerEditDialog newAddInstance(StorageLocation type, Object extra, LanHostDialog.LanHost lanHost) {
        ServerEditDialog dialog = new ServerEditDialog();
        Bundle args = new Bundle();
        args.putInt("action", ADD_MODE);
        args.putSerializable("location", type);
        if (lanHost != null) {
            if (lanHost.address != null) {
                args.putString("host", lanHost.address);
                if (!lanHost.address.equals(lanHost.hostName)) {
                    args.putString("display_name", lanHost.hostName);
                }
            } else {
                args.putString("host", lanHost.hostName);
            }
        }
        int port = 0;
        if (type == StorageLocation.FTP) {
            port = FtpHandler.getDefaultPort();
            // Null or the cached Boolean.FALSE instance means plain FTP; any other object makes
            // the form start on FTPS.
            args.putBoolean("secure", extra != null && extra != Boolean.FALSE);
        } else if (type == StorageLocation.SFTP) {
            port = SftpFileHelper.getDefaultPort();
        } else if (type == StorageLocation.WEBDAV) {
            port = WebDavFileSystem.getDefaultPort();
        }
        // SMB and unknown types keep port 0, so onCreateDialog leaves the port field empty for
        // them.
        args.putInt("port", port);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        action = getArguments().getInt("action");
        host = getArguments().getString("host");
        displayName = getArguments().getString("display_name");
        defaultPort = getArguments().getInt("port");
        secureDefault = getArguments().getBoolean("secure", false);

        location = (StorageLocation) getArguments().getSerializable("location");

        if (action == EDIT_MODE) {
            // Edit existing server
            locationKey = getArguments().getInt("location_key");
            // Loaded here, before onCreateDialog, because the form is prefilled from this object
            // as it is built.
            savedLocation = loadLocation(location, locationKey);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // The layout holds every field for every type; the branches below hide or reveal sections
        // per type, and the More button reveals the rest later.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_server, null);

        domainEdit = (EditText) view.findViewById(R.id.server_domain);
        hostEdit = (EditText) view.findViewById(R.id.server_host);
        portEdit = (EditText) view.findViewById(R.id.server_port);
        usernameEdit = (EditText) view.findViewById(R.id.server_username);
        passwordEdit = (EditText) view.findViewById(R.id.server_password);
        displayEdit = (EditText) view.findViewById(R.id.server_display);
        privateKeyView = (TextView) view.findViewById(R.id.server_private_key);

        plainRadio = (RadioButton) view.findViewById(R.id.server_encryption_no);
        secureRadio = (RadioButton) view.findViewById(R.id.server_encryption_use);

        protocolSpinner = (Spinner) view.findViewById(R.id.server_protocol);
        charsetSpinner = (Spinner) view.findViewById(R.id.server_charset);

        hostEdit.requestFocus();

        boolean showMore = true;

        // A zero default (SMB, or any edit) leaves the field empty; edit mode may fill it from the
        // stored server below.
        if (defaultPort > 0) {
            portEdit.setText(String.valueOf(defaultPort));
        }

        // SMB moves focus to the username when a host is already known, hides the port row until
        // More is pressed, and fills the protocol spinner that selectProtocol and the OK handler
        // read.
        if (location == StorageLocation.SMB) {
            if (host != null) {
                hostEdit.setText(host);
                usernameEdit.requestFocus();
            }

            if (displayName != null) {
                displayEdit.setText(displayName);
                view.findViewById(R.id.server_layout_diaplay).setVisibility(View.VISIBLE);
            }

            // Hide port layout
            view.findViewById(R.id.server_layout_port).setVisibility(View.GONE);
            // Host hint
            hostEdit.setHint(R.string.dialog_hint_host_and_root);

            protocolSpinner.setAdapter(new ServerTypeAdapter(getActivity()));
        }

        if (location == StorageLocation.FTP) {
            charsetSpinner.setAdapter(new CharsetAdapter(getActivity()));

            // Active/passive and implicit/explicit are each a radio pair; both halves update the
            // same field, so whichever radio ends up checked leaves the field consistent.
            RadioButton activeRadio = (RadioButton) view.findViewById(R.id.server_mode_active);
            activeRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    activeMode = isChecked;
                }
            });

            RadioButton passiveRadio = (RadioButton) view.findViewById(R.id.server_mode_passive);
            passiveRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    activeMode = !isChecked;
                }
            });

            RadioButton implicitRadio = (RadioButton) view.findViewById(R.id.server_mode_implicit);
            implicitRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    implicitMode = isChecked;
                }
            });

            RadioButton explicitRadio = (RadioButton) view.findViewById(R.id.server_mode_explicit);
            explicitRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    implicitMode = !isChecked;
                }
            });

            plainRadio.setText(R.string.ftp);
            secureRadio.setText(R.string.ftps);

            // Set directly because the encryption listeners are attached only after this call, so
            // setEncryptionChecked here does not update secureConnection.
            secureConnection = secureDefault;
            setEncryptionChecked(secureDefault);

            // Switching to plain FTP hides the TLS security options, and switching to FTPS shows
            // them, but only after More revealed the extra layouts; before that
            // showLayoutsForLocation decides visibility from secureConnection.
            plainRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    secureConnection = !isChecked;
                    if (layoutShown && !secureConnection) {
                        view.findViewById(R.id.server_layout_security).setVisibility(View.GONE);
                    }
                }
            });
            secureRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    secureConnection = isChecked;
                    if (layoutShown && secureConnection) {
                        view.findViewById(R.id.server_layout_security).setVisibility(View.VISIBLE);
                    }
                }
            });
        } else if (location == StorageLocation.WEBDAV) {
            // Host hint
            hostEdit.setHint(R.string.dialog_hint_host_url);

            plainRadio.setText(R.string.http);
            secureRadio.setText(R.string.https);
            // WebDAV starts on HTTPS; as with FTP, the listeners are attached after the initial
            // check so this assignment is what sets the state.
            secureConnection = true;
            setEncryptionChecked(true);
            // Switching scheme swaps the port only when it is the other scheme's standard port:
            // with 443 in the field, picking HTTP writes 80, while a custom port such as 8443 is
            // kept.
            plainRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    secureConnection = !isChecked;
                    if (!secureConnection) {
                        int port = getPortValue();
                        if (port == 443) {
                            portEdit.setText("80");
                        }
                    }
                }
            });
            secureRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    secureConnection = isChecked;
                    if (secureConnection) {
                        int port = getPortValue();
                        if (port == 80) {
                            portEdit.setText("443");
                        }
                    }
                }
            });

            // WebDAV and SFTP never offer anonymous login, and SFTP and the remaining types hide
            // the encryption choice.
            view.findViewById(R.id.server_layout_anonymous).setVisibility(View.GONE);
        } else if (location == StorageLocation.SFTP) {
            view.findViewById(R.id.server_layout_anonymous).setVisibility(View.GONE);

            view.findViewById(R.id.server_layout_encryption).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.server_layout_encryption).setVisibility(View.GONE);
        }

        CheckBox anonymousCheckBox = (CheckBox) view.findViewById(R.id.server_anonymous);
        // Disabling the credential fields keeps their text; the OK handler ignores it while this
        // box is checked.
        anonymousCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                anonymous = isChecked;
                usernameEdit.setEnabled(!isChecked);
                passwordEdit.setEnabled(!isChecked);
            }
        });

        if (action == EDIT_MODE) {
            // Stored details are spread over FileDetails fields as connect wrote them: label holds
            // the domain, path the host, created the path, mimeType the username, modified the
            // password, extension the display name and size the port.
            domainEdit.setText(savedLocation.getLabel());
            if (!TextUtils.isEmpty(savedLocation.getLabel())) {
                view.findViewById(R.id.server_layout_domain).setVisibility(View.VISIBLE);
            }

            String location;
            // Rebuilds the text the user entered: host plus path. Example: path "nas" and created
            // "/share" give "nas/share", matching how the OK handler split it.
            if (!TextUtils.isEmpty(savedLocation.getCreated())) {
                location = savedLocation.getPath() + savedLocation.getCreated();
            } else {
                location = savedLocation.getPath();
            }
            hostEdit.setText(location);

            usernameEdit.setText(savedLocation.getMimeType());
            passwordEdit.setText(savedLocation.getModified());

            showMore = false;
            // A display name that is empty or equal to the rebuilt host was the default chosen in
            // the OK handler, so the display row stays hidden and More stays available to reveal
            // it.
            if (TextUtils.isEmpty(savedLocation.getExtension()) || savedLocation.getExtension().equals(location)) {
                showMore = true;
            } else {
                displayEdit.setText(savedLocation.getExtension());
                // Show display name layout
                view.findViewById(R.id.server_layout_diaplay).setVisibility(View.VISIBLE);

                // WebDAV with a custom display name has nothing left to reveal, so it gets no More
                // button.
                if (isNetworkLocation(this.location)) {
                    // Network locations still have hidden options to show
                    showMore = true;
                }
            }

            if (savedLocation.getSize() > 0) {
                portEdit.setText(String.valueOf(savedLocation.getSize()));
            }

            if (this.location != StorageLocation.WEBDAV) {
                // Check anonymous mode
                if ("anonymous".equals(savedLocation.getMimeType())
                        && TextUtils.isEmpty(savedLocation.getModified())) {
                    usernameEdit.setText("");
                    passwordEdit.setText("");
                    anonymousCheckBox.setChecked(true);
                }
            }

            // FTP options are read back from the fields connect filled: hidden is active mode,
            // readable is implicit TLS, parentPath is the charset and writable is FTPS. The
            // listeners are attached by now, so these calls also update activeMode, implicitMode
            // and secureConnection.
            if (this.location == StorageLocation.FTP) {
                ((RadioButton) view.findViewById(R.id.server_mode_active)).setChecked(savedLocation.isHidden());
                ((RadioButton) view.findViewById(R.id.server_mode_passive)).setChecked(!savedLocation.isHidden());
                ((RadioButton) view.findViewById(R.id.server_mode_implicit)).setChecked(savedLocation.isReadable());
                ((RadioButton) view.findViewById(R.id.server_mode_explicit)).setChecked(!savedLocation.isReadable());

                selectCharset(charsetSpinner, savedLocation.getParentPath());
                setEncryptionChecked(savedLocation.isWritable());
            } else if (this.location == StorageLocation.WEBDAV) {
                // The WebDAV listeners fire here too, so a stored plain server whose port field
                // reads 443 has it rewritten to 80.
                setEncryptionChecked(savedLocation.isWritable());
            } else if (this.location == StorageLocation.SFTP) {
                // A stored key reveals the key row at once and shows the key type rather than its
                // text.
                if (savedLocation.getOwner() != null) {
                    showPrivateKeyLayout(view);
                    showPrivateKey(savedLocation.getOwner());
                }
            } else if (this.location == StorageLocation.SMB) {
                selectProtocol(protocolSpinner, savedLocation.getGroup());
            }
        }

        builder.setView(view);
        builder.setTitle(getLocationTitle());
        // Null listeners are placeholders; onStart replaces the button click handlers so a click
        // no longer closes the dialog on its own.
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setNegativeButton(android.R.string.cancel, null);
        if (showMore) {
            builder.setNeutralButton(R.string.menu_more, null);
        }

        return builder.create();
    }

    /**
     * Picks the spinner row whose server type matches the stored name; a null name or one not
     * found in the adapter's items selects row 0.
     */
    private void selectProtocol(Spinner protocolSpinner, String protocol) {
        int pos = 0;
        if (protocol != null) {
            ServerTypeAdapter.ServerType type = ServerTypeAdapter.ServerType.fromName(protocol);
            int index = ServerTypeAdapter.createItems(getContext()).indexOf(type);
            if (index >= 0) {
                pos = index;
            }
        }

        protocolSpinner.setSelection(pos);
    }

    /**
     * Before onCreateDialog has bound the radios there is nothing to check, so the call returns
     * without change.
     */
    private void setEncryptionChecked(boolean encrypted) {
        if (secureRadio == null) {
            Logger2.trace();
            return;
        }

        plainRadio.setChecked(!encrypted);
        secureRadio.setChecked(encrypted);
    }

    /**
     * The key value is shown only as its type, never as text, and is kept as the value connect
     * will store.
     */
    private void showPrivateKey(String path) {
        String keyType = SftpFileHelper.getKeyType(path);
        privateKeyView.setText(keyType);
        privateKeyPath = path;
    }

    /**
     * Reads the whole chosen file, sized by the item's reported size, into privateKeyPath as UTF-8
     * text. Any read or file system failure leaves privateKeyPath null and clears the label, so a
     * failed pick also drops a previously chosen key.
     */
    private void loadKeyFile(FileStorage provider, FileObject item) {
        InputStream is = null;
        try {
            is = provider.openInputStream(item, 0L);
            byte[] privateKey = StreamUtils.readAll(is, (int) item.getSize());
            privateKeyPath = new String(privateKey, "UTF-8");
        } catch (IOException | FileSystemException e) {
            privateKeyPath = null;
        } finally {
            if (is != null) {
                StreamUtils.closeQuietly(is);
            }
        }

        if (privateKeyPath != null) {
            // Display the file name
            privateKeyView.setText(item.getName());
        } else {
            // Clear
            privateKeyView.setText("");
        }
    }

    /**
     * Title resource for the dialog; types other than the four servers get 0.
     */
    int getLocationTitle() {
        int resId;
        switch (location) {
            case FTP:
                resId = R.string.location_ftp;
                break;
            case SMB:
                resId = R.string.location_smb;
                break;
            case SFTP:
                resId = R.string.location_sftp;
                break;
            case WEBDAV:
                resId = R.string.location_webdav;
                break;
            default:
                resId = 0;
                break;
        }
        return resId;
    }

    /**
     * Runs from the More button; setting layoutShown first lets the FTP encryption listeners keep
     * the security row in step from then on.
     */
    private void showLayoutsForLocation(View view) {
        layoutShown = true;

        if (isNetworkLocation(location)) {
            if (location == StorageLocation.FTP) {
                view.findViewById(R.id.server_layout_mode).setVisibility(View.VISIBLE);
                // Security options follow the current encryption choice: visible for FTPS, hidden
                // for plain FTP.
                if (secureConnection) {
                    view.findViewById(R.id.server_layout_security).setVisibility(View.VISIBLE);
                } else {
                    view.findViewById(R.id.server_layout_security).setVisibility(View.GONE);
                }
                view.findViewById(R.id.server_layout_encoding).setVisibility(View.VISIBLE);
            } else if (location == StorageLocation.SMB) {
                view.findViewById(R.id.server_layout_domain).setVisibility(View.VISIBLE);
                view.findViewById(R.id.server_layout_port).setVisibility(View.VISIBLE);
                view.findViewById(R.id.server_layout_protocol).setVisibility(View.VISIBLE);
            } else if (location == StorageLocation.SFTP) {
                showPrivateKeyLayout(view);
            }
        }
        // The display name row is revealed for every type, including WebDAV.
        view.findViewById(R.id.server_layout_diaplay).setVisibility(View.VISIBLE);
    }

    /**
     * Opens a file chooser on each tap of the key label; clearing in the chooser drops the key,
     * cancelling keeps the current one.
     */
    private void showPrivateKeyLayout(View view) {
        view.findViewById(R.id.server_layout_private_key).setVisibility(View.VISIBLE);
        privateKeyView.setOnClickListener(new ClickListener() {
            @Override
            public void onClicked(View view) {
                // Without a fragment manager the chooser cannot be shown, so the tap is ignored.
                if (getParentFragmentManager() == null) {
                    return;
                }

                final ChoosePathDialog dialog = ChoosePathDialog.newInstance();
                dialog.setCallback(new ChoosePathDialog.ChoosePathCallback() {
                    @Override
                    public void onCleared() {
                        clearPrivateKey();
                    }

                    @Override
                    public void onFileChosen(FileStorage provider, FileObject item) {
                        if (item == null) {
                            return;
                        }
                        loadKeyFile(provider, item);
                    }

                    @Override
                    public void onCancelled() {
                        // Do nothing
                    }
                });
                dialog.show(getParentFragmentManager(), "choose_key");
            }
        });
    }

    /**
     * Shown just before connect; only the result listener's callbacks close it.
     */
    private void showConnectingDialog() {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.dialog_msg_connecting));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
    }

    /**
     * Removes one leading "//" so that "//nas/share" becomes "nas/share"; other text, and null,
     * come back unchanged.
     */
    private String stripDoubleSlash(String path) {
        if (path != null) {
            if (path.startsWith("//")) {
                return path.substring(2);
            }
        }
        return path;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The dialog and its buttons exist only once it has been shown, so the button handlers are
        // attached here rather than in onCreateDialog.
        final AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(new ClickListener() {

                // Normalises a pasted URL in the host field into separate host, port and
                // encryption fields, writing the results back to the form. The OK handler then
                // rereads the fields, so only what this method writes to the form takes effect.
                private void applyUrlInput() {
                    String host = hostEdit.getText().toString().trim();

                    boolean emptyPortInput = TextUtils.isEmpty(portEdit.getText().toString().trim());
                    int port = 0;
                    if (!emptyPortInput) {
                        // Input entered
                        port = getPortValue();
                        // The port is capped at 0xFFFF. Typing 70000 leaves 65535 in the field.
                        if (port > 0xFFFF) {
                            port = 0xFFFF;
                            portEdit.setText(String.valueOf(port));
                        }
                    }

                    if (location == StorageLocation.WEBDAV) {
                        // Check URL scheme
                        if (host.startsWith("http")) {
                            // Complete URL
                            boolean valid = false;
                            Uri uri = Uri.parse(host);
                            String scheme = uri.getScheme();
                            int portInHost = uri.getPort();
                            if ("http".equals(scheme)) {
                                // HTTP
                                valid = true;
                                // This swap changes only the local port; the field is updated by
                                // the radio listener that setEncryptionChecked triggers below,
                                // which does the same 443/80 swap.
                                if (port == 443) {
                                    port = 80;
                                }
                                secureConnection = false;
                            } else if ("https".equals(scheme)) {
                                // HTTPS
                                valid = true;
                                if (port == 80) {
                                    port = 443;
                                }
                                secureConnection = true;
                            }

                            // A port in the URL overrides both the field and the scheme-based
                            // swap.
                            if (portInHost > 0) {
                                valid = true;
                                port = portInHost;
                            }

                            if (valid) {
                                host = uri.getHost() + uri.getPath();

                                hostEdit.setText(host);

                                setEncryptionChecked(secureConnection);
                                if (portInHost > 0) {
                                    portEdit.setText(String.valueOf(port));
                                }
                            }
                        }
                    } else if (location == StorageLocation.FTP || location == StorageLocation.SMB) {
                        // Check URL scheme
                        String schemePrefix = location == StorageLocation.FTP ? "ftp" : "smb";
                        if (host.startsWith(schemePrefix + "://")) {
                            // Complete URL
                            boolean valid = false;
                            Uri uri = Uri.parse(host);
                            String scheme = uri.getScheme();
                            int portInHost = uri.getPort();

                            if (schemePrefix.equals(scheme)) {
                                valid = true;
                            }

                            if (portInHost > 0) {
                                valid = true;
                                port = portInHost;
                            }

                            if (valid) {
                                host = uri.getHost() + uri.getPath();
                                hostEdit.setText(host);
                                if (portInHost > 0) {
                                    portEdit.setText(String.valueOf(port));
                                }
                            }
                        }
                    }
                }

                // Host is always required, and a username unless anonymous. An empty password
                // passes only for SFTP with a key, for a "guest" user in any letter case, or for
                // any SMB user.
                boolean validateInput(String host, String username, String password, boolean anonymous) {
                    if (TextUtils.isEmpty(host)) {
                        Toast.makeText(getContext(), R.string.enter_host, Toast.LENGTH_LONG).show();
                        return false;
                    }

                    if (!anonymous) {
                        if (TextUtils.isEmpty(username)) {
                            Toast.makeText(getContext(), R.string.invalid_username_password, Toast.LENGTH_LONG).show();
                            return false;
                        } else if (TextUtils.isEmpty(password)
                                && !(location == StorageLocation.SFTP && hasPrivateKey())) {
                            if (!"guest".equalsIgnoreCase(username)) {
                                // Not a guest account
                                if (location == StorageLocation.SMB) {
                                    // Omit empty password error
                                } else {
                                    Toast.makeText(getContext(), R.string.error_password_empty, Toast.LENGTH_LONG).show();
                                    return false;
                                }
                            }
                        }
                    }
                    return true;
                }

                // Charset name of the selected spinner row, or null when nothing is selected.
                String selectedCharset() {
                    CharsetAdapter.CharsetItem item = (CharsetAdapter.CharsetItem) charsetSpinner.getSelectedItem();
                    if (item == null) {
                        return null;
                    }

                    return item.getCharsetName();
                }

                String getPrivateKeyPath() {
                    return privateKeyPath;
                }

                // Value of the selected SMB protocol row, or null when nothing is selected.
                String selectedProtocolName() {
                    ServerTypeAdapter.ServerType protocol = (ServerTypeAdapter.ServerType) protocolSpinner.getSelectedItem();
                    if (protocol == null) {
                        return null;
                    }

                    return protocol.getValue();
                }

                @Override
                public void onClicked(View view) {
                    // Must run first: it may rewrite the host and port fields that are read next.
                    applyUrlInput();

                    final String domain = domainEdit.getText().toString().trim();
                    final String host = hostEdit.getText().toString().trim();
                    final String displayName = displayEdit.getText().toString().trim();
                    String username;
                    String password = passwordEdit.getText().toString();

                    username = usernameEdit.getText().toString().trim();

                    // Anonymous login skips validateInput's credential checks and overrides
                    // whatever is in the disabled fields.
                    if (anonymous) {
                        username = "anonymous";
                        password = "";
                    }

                    if (!validateInput(host, username, password, anonymous)) {
                        return;
                    }

                    int port = 0;
                    boolean emptyPortInput = TextUtils.isEmpty(portEdit.getText().toString().trim());
                    // An empty port field gives 0; non-numeric text gives defaultPort through
                    // getPortValue.
                    if (!emptyPortInput) {
                        // Input entered
                        port = getPortValue();
                    }

                    String charset = null;
                    String privateKeyPath = null;
                    String protocolName = null;
                    // Each type contributes only its own extra value; the others stay null in the
                    // saved details.
                    if (location != StorageLocation.WEBDAV) {
                        if (location == StorageLocation.FTP) {
                            charset = selectedCharset();
                        } else if (location == StorageLocation.SFTP) {
                            privateKeyPath = getPrivateKeyPath();
                        } else if (location == StorageLocation.SMB) {
                            protocolName = selectedProtocolName();
                        }
                    }

                    String hostOnly = stripDoubleSlash(host);
                    // The host text without a leading double slash is the fallback display name,
                    // which the edit form later compares against the rebuilt host.
                    String displayHost = TextUtils.isEmpty(displayName) ? hostOnly : displayName;
                    String path = null;
                    // The first slash splits the host from its path. Example: "nas/share/docs"
                    // gives host "nas" and a normalised path built from "/share/docs", while the
                    // display name keeps "nas/share/docs".
                    if (hostOnly.contains("/")) {
                        // Specified host with path
                        int index = hostOnly.indexOf("/");
                        path = hostOnly.substring(index);
                        hostOnly = hostOnly.substring(0, index);
                        if (path != null) {
                            path = PathUtils.normalizePath(path);
                        }
                    }

                    // The dialog stays open behind the spinner; only a successful connection
                    // dismisses it.
                    showConnectingDialog();

                    // Start to connect
                    connect(domain, hostOnly, port, username, password, path, displayHost, activeMode, implicitMode, secureConnection, charset, privateKeyPath, protocolName);
                }
            });

            // The More button reveals the extra layouts once and then hides itself.
            final Button moreButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
            moreButton.setOnClickListener(new ClickListener() {
                @Override
                public void onClicked(View v) {
                    // Looks the layout up from the dialog's root view, since the inflated view is
                    // local to onCreateDialog.
                    showLayoutsForLocation(getDialog().findViewById(R.id.root_view));
                    moreButton.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Text that is not a whole number in int range, such as "abc" or "99999999999", yields
     * defaultPort; values above 0xFFFF are capped only in applyUrlInput.
     */
    private int getPortValue() {
        try {
            return Integer.parseInt(portEdit.getText().toString().trim());
        } catch (NumberFormatException e) {
            return defaultPort;
        }
    }

    private void clearPrivateKey() {
        privateKeyView.setText("");
        privateKeyPath = null;
    }

    /**
     * The reference is cleared only when dismissal succeeds; an IllegalArgumentException from
     * dismiss is swallowed so a result arriving after the window has gone does not crash.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
                progressDialog = null;
            } catch (IllegalArgumentException e) {
            }
        }
    }

    /**
     * WebDAV is excluded: these three types have hidden layouts that More can reveal.
     */
    private boolean isNetworkLocation(StorageLocation location) {
        return location == StorageLocation.FTP
                || location == StorageLocation.SMB
                || location == StorageLocation.SFTP;
    }

    private boolean hasPrivateKey() {
        return !TextUtils.isEmpty(privateKeyPath);
    }

    /**
     * Packs the form into a FileDetails and hands it to the type's server provider; the listener
     * reports the outcome on the provider's schedule, possibly after this fragment has left its
     * activity.
     */
    private void connect(String domain, String host, int port, String username, String password, String path, String displayHost, boolean activeMode, boolean implicitMode, boolean secureConnection, String charset, String privateKeyPath, String smbType) {
        ResultListener listener = new ResultListener() {
            @Override
            public void onConnecting(StorageLocation location) {
                // Do nothing
            }

            @Override
            public void onConnectFailed(StorageLocation location, String host, int port, String type, String message) {
                // Progress is closed before the isAdded check, so it goes away even when the toast is
                // skipped.
                dismissProgress();

                // Once detached there is no context for getString or the toast, so the message is
                // dropped.
                if (!isAdded()) {
                    return;
                }

                // Port 0 means none was given, so the message shows the host alone.
                String hostPortString = port > 0 ? host + ":" + port : host;
                String errorMessage = getString(R.string.msg_connection_failed_with_user, hostPortString, type);
                if (SettingsStore.isUserDebugMode(getActivity()) && !TextUtils.isEmpty(message)) {
                    errorMessage = errorMessage + " : " + message;
                }
                Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onConnected(StorageLocation location, int key) {
                dismissProgress();

                // A new server is announced to MainActivity, and for SMB the "chooseSmb" picker
                // that led here is closed too.
                if (action == ADD_MODE) {
                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).getServerCallback().onServerAdded(location, key);
                    }

                    if (ServerEditDialog.this.location == StorageLocation.SMB) {
                        FragmentManager fm = getParentFragmentManager();
                        if (fm != null) {
                            Fragment dialog = fm.findFragmentByTag("chooseSmb");
                            if (dialog != null) {
                                ((DialogFragment) dialog).dismissAllowingStateLoss();
                            }
                        }
                    }
                } else if (action == EDIT_MODE) {
                    // An edited server may now point elsewhere, so cached listings are cleared
                    // before the target fragment is told about the change.
                    FileListCache.getInstance().clearEntries();

                    if (getTargetFragment() instanceof FileOperationListener) {
                        ((FileOperationListener) getTargetFragment()).onLocationChanged(location, key);
                    }
                }

                // State-loss-tolerant dismissal because this callback can arrive after the
                // activity has saved its state.
                ServerEditDialog.this.dismissAllowingStateLoss();
            }
        };

        // Key passed to saveServer: -100 when adding, the stored index when editing, and -1 if the
        // action is neither.
        final int ACTION_MODE;
        if (action == ADD_MODE) {
            ACTION_MODE = -100;
        } else if (action == EDIT_MODE) {
            ACTION_MODE = locationKey;
        } else {
            ACTION_MODE = -1;
        }

        // The field layout here is the one onCreateDialog reads back in edit mode, so both must
        // change together.
        FileDetails details = new FileDetails();
        details.setLabel(domain);
        details.setPath(host);
        details.setSize(port);
        details.setMimeType(username);
        details.setModified(password);
        details.setCreated(path);
        details.setExtension(displayHost);

        // Set more details
        if (location == StorageLocation.SMB) {
            if (TextUtils.isEmpty(domain)) {
                int index = username.indexOf('\\');
                if (index > 0) {
                    // Support username like "WORKGROUP\\username"
                    details.setLabel(username.substring(0, index));
                    details.setMimeType(username.substring(index + 1));
                }
            }

            details.setGroup(smbType);
        } else if (location == StorageLocation.FTP) {
            details.setHidden(activeMode);
            details.setReadable(implicitMode);
            details.setParentPath(charset);
            details.setWritable(secureConnection);
        } else if (location == StorageLocation.SFTP) {
            details.setOwner(privateKeyPath);
        } else if (location == StorageLocation.WEBDAV) {
            // WebDAV stores its HTTPS choice in both writable and executable.
            details.setWritable(secureConnection);
            if (secureConnection) {
                details.setExecutable(true);
            } else {
                details.setExecutable(false);
            }
        }

        StorageProviders.createServerProvider(getActivity(), location).saveServer(ACTION_MODE, details, listener, true);
    }

    /**
     * Same lookup as selectProtocol, over the charset list: an unknown or null name selects row 0.
     */
    private void selectCharset(Spinner charsetSpinner, String charset) {
        int pos = 0;
        if (charset != null) {
            CharsetAdapter.CharsetItem item = CharsetAdapter.CharsetItem.fromName(charset);
            int index = CharsetAdapter.loadCharsets(getContext()).indexOf(item);
            if (index >= 0) {
                pos = index;
            }
        }

        charsetSpinner.setSelection(pos);
    }

    /**
     * Reads the stored server at this key from the type's provider; onAttach calls it in edit
     * mode.
     */
    FileDetails loadLocation(StorageLocation location, int key) {
        return StorageProviders.createServerProvider(getActivity(), location).getServer(key);
    }
}
