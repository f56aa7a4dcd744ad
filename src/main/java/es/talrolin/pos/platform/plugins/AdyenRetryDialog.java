/*
 * Shows one app-wide dialog while the state of a card operation is being recovered after a
 * disconnection, and lets the user choose to discard that operation. The static show and dismiss
 * methods post their work onto the activity's UI thread and share the static instance, so at most
 * one dialog is open between a show and the following dismiss. isCancelled reads the discard flag
 * from that instance. onCreate builds the layout, schedules the cancel link to appear after ten
 * seconds, and closes the confirmation dialog whenever this one is dismissed. Choosing discard
 * sets the flag and updates the text but does not close this dialog.
 */
package es.talrolin.pos.platform.plugins;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import es.talrolin.pos.platform.R;

import org.apache.cordova.CordovaInterface;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Diálogo que indica cuándo está recuperando un estado con Adyen tras una desconexión
 */
public class AdyenRetryDialog extends Dialog {
    // Atributos
    private final static Logger logger = LoggerFactory.getLogger(AdyenRetryDialog.class);
    /**
     * Set and cleared only inside the runOnUiThread blocks of show and dismiss; non-null means a
     * dialog was opened and dismiss has not run since.
     */
    private static AdyenRetryDialog instance = null;
    /**
     * Set only by the discard button. Each new instance starts false, so a discard from an earlier
     * recovery does not carry over.
     */
    private boolean isCancelled = false;
    /**
     * Held so the dismiss listener can close it. It is replaced each time the cancel link is
     * clicked.
     */
    private AlertDialog confirmationDialog;

    // Contructores
    public AdyenRetryDialog(Context context) {
        super(context);
    }

    //Métodos
   @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Quitamos el título y configuramos el diálogo.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.adyen_retry_dialog_layout);

        //Le desplazamos verticalmente para que se vea en la parte alta y no en el centro del layout
        Window window = getWindow();
        if (window != null)
        {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.y = -500;
            window.setAttributes(lp);
        }

        TextView cancelLink = findViewById(R.id.adyen_retry_lnk_cancel);
        // The link never cancels directly; it only opens the confirmation dialog.
        cancelLink.setOnClickListener(v -> onCancelClicked());
        TextView txtMessage = findViewById(R.id.adyen_retry_lbl_message);
        txtMessage.setText("Recuperando estado de\nla operación con tarjeta.\n\nPor favor, espere...");

        // El enlace de cancelación solo aparecerá tras unos segundos de iniciada la operación de recuperación
        showCancelLinkAfterSomeTime();

        // Al cerrar este diálogo se cierra también el de confirmación, si está abierto
        setOnDismissListener(dialog -> {
            if(confirmationDialog != null && confirmationDialog.isShowing()){
                confirmationDialog.dismiss();
            }
        });
    }

    private void onCancelClicked() {
        // Each click builds a new confirmation. Because it is cancelable, the user can close it
        // without choosing, which leaves isCancelled unchanged.
        confirmationDialog = new AlertDialog.Builder(this.getContext())
                .setCancelable(true)
                .setTitle("Atención")
                .setMessage("No se ha recuperado aún el estado de la operación.\n\nSi cancela, es posible que se efectúe el cargo o devolución en la tarjeta del cliente sin que quede reflejado en Ágora.\n\n¿Qué desea hacer?")
                .setPositiveButton("SEGUIR ESPERANDO", (dialog, which) -> logger.info("El usuario ha decidido seguir recuperando el estado de la transacción.")
                )
                .setNegativeButton("DESCARTAR OPERACIÓN", (dialog, which) -> {
                    logger.warn("El usuario ha decidido descartar la operación de Adyen");
                    // Nothing here stops the recovery; callers learn of the choice only by polling
                    // the static isCancelled.
                    isCancelled = true;
                    TextView cancelLink = findViewById(R.id.adyen_retry_lnk_cancel);
                    cancelLink.setVisibility(View.INVISIBLE);
                    TextView txtMessage = findViewById(R.id.adyen_retry_lbl_message);
                    txtMessage.setText("Descartando operación...");
                })
                .create();

        confirmationDialog.show();
    }

    private void showCancelLinkAfterSomeTime()
    {
        // new Handler() binds to the looper of the calling thread. onCreate runs on the UI thread,
        // so the runnable may touch views. The delay 10 * 1000 is 10,000 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                TextView cancelLink = AdyenRetryDialog.this.findViewById(R.id.adyen_retry_lnk_cancel);
                cancelLink.setVisibility(View.VISIBLE);
            }
        }, 10 * 1000);
    }

    /**
     * If a dialog is already held, the call does nothing, so repeated shows during one recovery
     * open a single dialog.
     */
    public static void show(final CordovaInterface cordova)
    {
        final Activity activity = cordova.getActivity();
        activity.runOnUiThread(() -> {
            if (instance == null) {
                instance = new AdyenRetryDialog(cordova.getContext());
                instance.show();
            }
        });
    }

    /**
     * When no dialog is held, nothing happens.
     */
    public static void dismiss(final CordovaInterface cordova)
    {
        final Activity activity = cordova.getActivity();
        activity.runOnUiThread(() -> {
            // The instance is cleared even when the user already closed it (back key), so later
            // shows open a new one.
            if (instance != null) {
                instance.dismiss();
                instance = null;
            }
        });
    }

    /**
     * Returns false when no dialog is held, including right after dismiss clears it, so a discard
     * can only be read between show and dismiss.
     */
    public static boolean isCancelled()
    {
        return instance != null && instance.isCancelled;
    }

}
