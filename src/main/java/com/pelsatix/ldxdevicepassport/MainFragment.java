/*
 * Enrolls the device for a client certificate and later renews its registration, with every step
 * driven from onResume. When Preferences holds an OTP, a worker thread runs profileInstall: the
 * device info plist is signed with a throwaway self-signed certificate and posted to the profile
 * URL. The verified reply yields a SCEP payload, and a certificate is requested over SCEP. The
 * issuer name is stored, and the user is asked for a password. The password callback packs the new
 * key and certificate as PKCS12 for the system installer, and a successful install triggers
 * profileComplete. Without an OTP, a stored issuer name starts profileUpdate, which signs the
 * device info with a KeyChain certificate from that issuer. Static fields carry the keys,
 * certificate, plist and password between these steps, and the extracting flag stops onResume from
 * starting over while a dialog or system screen is up.
 */
package com.pelsatix.ldxdevicepassport;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.pelsatix.ldxdevicepassport.certificate.CertificateUtil;
import com.pelsatix.ldxdevicepassport.device.DeviceInfo;
import com.pelsatix.ldxdevicepassport.rest.CMSRest;
import com.pelsatix.ldxdevicepassport.scep.SCEPClient;

import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.util.Store;

public class MainFragment extends Fragment
        implements EnterPasswordDialogFragment.EnterPasswordDialogListener {

    private Preferences preferences;
    private ProgressBar progressBar;
    private TextView stateInfoField;

    /**
     * These static fields live as long as the process, so values set by profileInstall are still
     * there for installByKeyChain and profileComplete even if a new fragment instance handles
     * those steps.
     */
    private static X509Certificate issuedCert;
    private static KeyPair scepSignKeyPair;
    private static String deviceInfoPlist;
    private static String password;
    private static final String TAG = MainFragment.class.getSimpleName();
    /**
     * Worker threads post every view and toast update through this handler rather than touching
     * views directly.
     */
    private static final Handler handler = new Handler();
    private static final int REQUEST_CODE_INSTALL_CERT = 1;
    private static final String clientCertAlias = "LDX Device Passport";
    /**
     * Set while the password dialog, KeyChain chooser or certificate installer is in front; those
     * screens pause and resume this fragment, and onResume must not restart a flow then.
     */
    private static boolean extracting = false;


    public static MainFragment create() {
        return new MainFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_main, container, false);

        progressBar = view.findViewById(R.id.progressBar);
        stateInfoField = view.findViewById(R.id.stateInfoField);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (extracting) {
            return;
        }

        preferences = ((MainActivity) getActivity()).getPreferences();

        // An OTP is present only after a link was opened; the finally block below removes it
        // again, so one link runs one install.
        if (preferences.getUrlSchemeOtp() != null) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            stateInfoField.setText(R.string.info_cert_issuing);
                            progressBar.setVisibility(View.VISIBLE);
                        }
                    });
                    try {
                        profileInstall();
                    } catch (Exception e) {
                        // A ToastMessageException shows its own message, a RedirectException shows
                        // nothing and is only logged at info level, and any other exception gets
                        // the generic error toast.
                        if (e instanceof ToastMessageException) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getContext(), ((ToastMessageException) e).getResId(), Toast.LENGTH_LONG).show();
                                }
                            });
                        } else if (!(e instanceof RedirectException)) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getContext(), R.string.toast_unknown_error, Toast.LENGTH_LONG).show();
                                }
                            });
                            Log.e(TAG, "Failed profile install.", e);
                        }
                        Log.i(TAG, "Pass exception process.", e);
                    } finally {
                        // Storing "" removes the key, so getUrlSchemeOtp returns null afterwards
                        // and the next resume takes the renewal branch instead of installing
                        // again.
                        preferences.setUrlSchemeOtp("");
                        preferences.commit();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                stateInfoField.setText("");
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                        Log.e(TAG, "pass finally function.");
                    }
                }
            });
            thread.start();
        } else {
            // Without an OTP, an issuer name stored by an earlier install selects renewal; with
            // none, no certificate was ever issued and the task closes.
            if (preferences.getIssueDN() != null) {
                profileUpdate();
            } else {
                toastError(R.string.toast_never_issued_cert);
                getActivity().finishAndRemoveTask();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // This result comes from the system certificate installer started by installByKeyChain.
        if (requestCode == REQUEST_CODE_INSTALL_CERT) {
            if (resultCode == Activity.RESULT_OK) {
                // profileComplete does network I/O, so it runs off the main thread, and extracting
                // is cleared only when it ends.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            profileComplete();
                        } catch (Exception e) {
                            if (!(e instanceof RedirectException)) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getContext(), R.string.toast_unknown_error, Toast.LENGTH_LONG).show();
                                    }
                                });
                                Log.e(TAG, "profileComplete() failed.", e);
                            }
                        } finally {
                            extracting = false;
                        }
                    }
                });
                thread.start();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // Cancelling the installer shows the password dialog again, which sets extracting
                // once more.
                settingExtractPassword();
            } else {
                toastError(R.string.toast_unknown_error);
                getActivity().finishAndRemoveTask();
            }
        }
    }

    private void profileInstall() throws Exception {
        preferences = ((MainActivity) getActivity()).getPreferences();

        // Guards against the OTP having been removed between onResume and this worker thread.
        if(preferences.getUrlSchemeOtp() == null) {
            throw new ToastMessageException(new Exception(), R.string.toast_retry_operate);
        }
        DeviceInfo deviceInfo = new DeviceInfo();
        // false tells DeviceInfo this is a first registration; profileUpdate passes true.
        boolean isRegistered = false;
        deviceInfoPlist = deviceInfo.getDeviceInfo(getContext(), preferences, isRegistered);

        CertificateUtil certificateUtil = new CertificateUtil();
        // This key pair and self-signed certificate sign only the first request; the same private
        // key is passed to the SCEP request below.
        KeyPair keyPair = certificateUtil.generateKeyPair();
        X509Certificate x509Certificate = certificateUtil.createSelfSignedCertificate(keyPair, "Sample Device Profile Installer");
        CMSSignedData cmsSignedData = certificateUtil.createSignedData(deviceInfoPlist, x509Certificate, keyPair.getPrivate());

        CMSRest cmsRest = new CMSRest();
        CMSSignedData response = cmsRest.postCMS(getContext(), preferences.getUrlSchemeProfileUrl(), cmsSignedData);
        // A reply whose signature does not verify stops the install with its own toast before any
        // payload is read.
        if (!certificateUtil.verifySignedData(response)) {
            throw new ToastMessageException(new Exception(), R.string.toast_certificate_not_valid);
        }

        NSDictionary plist = certificateUtil.signedDataToPlist(response);
        NSDictionary scepPayload = extractSCEPPayload(plist);

        // extractSCEPPayload returns null when the reply has another shape, and then this line
        // throws and the caller shows the generic error toast.
        String scepUrl = scepPayload.get("URL").toString();

        SCEPClient scepClient = new SCEPClient(getContext(), scepUrl);

        Store cacerts = scepClient.getCACert();
        String[] caps = scepClient.getCACaps();

        // A second, fresh key pair becomes the key of the issued certificate; installByKeyChain
        // packages it together with issuedCert.
        scepSignKeyPair = certificateUtil.generateKeyPair();
        issuedCert = scepClient.PKIOperation(scepPayload, cacerts, caps, x509Certificate, scepSignKeyPair, keyPair.getPrivate());

        // Reverses the comma-separated parts of the issuer name, for example "CN=CA,O=Org,C=JP"
        // becomes "C=JP,O=Org,CN=CA"; profileUpdate later parses this string as an X500Principal.
        // Spaces after commas stay at the front of their part.
        String[] dnParts = issuedCert.getIssuerDN().toString().split(",");
        StringBuilder dnBuilder = new StringBuilder();
        for (int i = dnParts.length - 1; i >= 0; i--) {
            if (i != 0) {
                dnBuilder.append(dnParts[i] + ",");
            } else {
                dnBuilder.append(dnParts[i]);
            }
        }
        preferences.setIssueDN(dnBuilder.toString());
        preferences.commit();
        // Installation continues from the password dialog's callback.
        settingExtractPassword();
    }

    private void profileComplete() throws Exception {
        // deviceInfoPlist is null if profileInstall has not run in this process, for example after
        // the process was restarted while the installer was open.
        if (deviceInfoPlist == null) {
            throw new Exception();
        }
        CertificateUtil certificateUtil = new CertificateUtil();
        // The plist from profileInstall is signed again, now with the issued certificate and its
        // key, and posted to the same profile URL; the reply is not used.
        CMSSignedData cmsSignedDataResponse = certificateUtil.createSignedData(deviceInfoPlist, issuedCert, scepSignKeyPair.getPrivate());

        CMSRest cmsRest = new CMSRest();
        cmsRest.postCMS(getContext(), preferences.getUrlSchemeProfileUrl(), cmsSignedDataResponse);
    }

    private void profileUpdate() {
        // Set before the chooser opens, because the chooser pauses this fragment.
        extracting = true;

        preferences = ((MainActivity) getActivity()).getPreferences();
        String issuerX500Principal = preferences.getIssueDN();

        // Limits the KeyChain chooser to certificates issued by the name stored after the last
        // install.
        Principal[] issuerPrincipals = new Principal[1];
        issuerPrincipals[0] = new X500Principal(issuerX500Principal);

        KeyChainAliasCallback keyChainAliasCallback = new KeyChainAliasCallback() {
            @Override
            public void alias(final String alias) {
                if (alias != null) {
                    try {
                        PrivateKey privateKey = KeyChain.getPrivateKey(getContext(), alias);
                        X509Certificate[] certificateChain = KeyChain.getCertificateChain(getContext(), alias);
                        // The first element of the chain is the certificate that belongs to the
                        // chosen key.
                        X509Certificate x509Certificate = certificateChain[0];

                        DeviceInfo deviceInfo = new DeviceInfo();
                        // true tells DeviceInfo this device is already registered.
                        boolean isRegistered = true;
                        deviceInfoPlist = deviceInfo.getDeviceInfo(getContext(), preferences, isRegistered);

                        CertificateUtil certificateUtil = new CertificateUtil();
                        CMSSignedData cmsSignedDataResponse = certificateUtil.createSignedData(deviceInfoPlist, x509Certificate, privateKey);

                        CMSRest cmsRest = new CMSRest();
                        cmsRest.postCMS(getContext(), preferences.getUrlSchemeProfileUrl(), cmsSignedDataResponse);
                    } catch (Exception e) {
                        if (e instanceof ToastMessageException) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getContext(), ((ToastMessageException) e).getResId(), Toast.LENGTH_LONG).show();
                                }
                            });
                        } else if (!(e instanceof RedirectException)) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getContext(), R.string.toast_unknown_error, Toast.LENGTH_LONG).show();
                                }
                            });
                            Log.e(TAG, "profileUpdate() failed.", e);
                        }
                    } finally {
                        extracting = false;
                    }
                } else {
                    handler.post(new Runnable() {
                        public void run() {
                            toastError(R.string.toast_not_found_cert);
                        }
                    });
                    extracting = false;
                    getActivity().finishAndRemoveTask();
                }
            }
        };

        // The arguments pass no key type filter, only the issuer filter, no host, port -1 and no
        // preselected alias.
        KeyChain.choosePrivateKeyAlias(
                getActivity(),
                keyChainAliasCallback,
                null,
                issuerPrincipals,
                null,
                -1,
                null
        );
    }

    /**
     * Expects a top-level "PayloadContent" array holding exactly one dictionary and returns that
     * dictionary's own "PayloadContent". Any other shape only logs and falls through to the empty
     * dictionary, so the method returns null.
     */
    private NSDictionary extractSCEPPayload(NSDictionary plist) {
        NSObject obj = plist.get("PayloadContent");
        NSDictionary payload = new NSDictionary();
        if ((obj == null) || (!(obj instanceof NSArray))) {
            Log.d(TAG, "Payload is failed");
        } else {
            NSArray array = (NSArray) obj;
            if (array.count() != 1) {
                Log.d(TAG, "Payload is failed");
            } else {
                payload = (NSDictionary) array.objectAtIndex(0);
            }
        }
        return (NSDictionary) payload.get("PayloadContent");
    }

    private void settingExtractPassword() {
        // Kept true while the dialog is up, because the installer it leads to pauses and resumes
        // this fragment.
        extracting = true;

        EnterPasswordDialogFragment.newInstance(this).show(getFragmentManager(), "EnterPasswordDialogFragment");
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        Dialog dialogInstance = dialog.getDialog();
        EditText editText = dialogInstance.findViewById(R.id.enter_password);

        int passwordLength = editText.getText().length();

        // Accepts 6 to 12 characters inclusive; for example 5 is rejected and 12 is accepted.
        if (passwordLength < 6 || 12 < passwordLength) {
            toastError(R.string.toast_error_password_length);
            dialog.setShowsDialog(true);
        } else {
            try {
                password = editText.getText().toString();
                installByKeyChain();
            } catch (Exception e) {
                Log.e(TAG, "installByKeyChain() failed.", e);
                // Clears the flag on failure so a later resume can start a flow again.
                extracting = false;
                toastError(R.string.toast_unknown_error);
            } finally {
                dialog.dismiss();
            }
        }
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {

    }

    private void installByKeyChain() throws Exception {
        // An in-memory PKCS12 store must be loaded, here with no data, before entries can be set.
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);

        // The chain holds only the issued certificate, paired with the SCEP key pair's private
        // key.
        KeyStore.PrivateKeyEntry privateKeyEntry = new KeyStore.PrivateKeyEntry(scepSignKeyPair.getPrivate(), new Certificate[]{issuedCert});
        // The user's password protects both the entry and the stored PKCS12 bytes, and it is the
        // password the system installer asks for.
        KeyStore.ProtectionParameter protParam = new KeyStore.PasswordProtection(password.toCharArray());
        keyStore.setEntry(clientCertAlias, privateKeyEntry, protParam);

        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        keyStore.store(bOut, password.toCharArray());

        Intent installIntent = KeyChain.createInstallIntent();
        installIntent.putExtra(KeyChain.EXTRA_NAME, clientCertAlias);
        installIntent.putExtra(KeyChain.EXTRA_PKCS12, bOut.toByteArray());
        // The installer's result arrives in onActivityResult under REQUEST_CODE_INSTALL_CERT.
        startActivityForResult(installIntent, REQUEST_CODE_INSTALL_CERT);
    }

    private void toastError(int resId) {
        Toast.makeText(getContext(), resId, Toast.LENGTH_LONG).show();
    }
}
