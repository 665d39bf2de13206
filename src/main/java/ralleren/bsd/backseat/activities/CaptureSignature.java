/*
 * Collects finger strokes in a custom view's Path and, when Done is pressed on a non-empty path,
 * turns that view into a bitmap that is both stored as a file and sent on as a message. The pad's
 * path is the only state the two buttons share: Clear resets it, and Done refuses to save while it
 * is empty. saveSignature reads the trip and fare from StaticDeclarations and reaches the service
 * Messenger and the payment screen through MainActivity.getInstance, then closes the screen. The
 * static captureSignatureActivity reference is cleared both after a save and when the screen is
 * destroyed.
 */
package ralleren.bsd.backseat.activities;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.os.Message;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

import ralleren.bsd.backseat.R;
import ralleren.bsd.backseat.common.StaticDeclarations;
import ralleren.bsd.backseat.common.StaticFunctions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * The passenger signs for a card payment. The signature is kept as a PNG in the app's files and
 * handed on to the front seat (message 3008); the receipt follows once the fare is paid.
 */
public class CaptureSignature extends Activity {
    // Set while the signature screen is open.
    public static CaptureSignature captureSignatureActivity;
    /**
     * Built in onCreate; Clear, Done and saveSignature all use this same instance and its path.
     */
    private SignaturePad signaturePad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Assigned first, so the static reference points here even when a later step throws
            // and is only logged.
            captureSignatureActivity = this;
            setContentView(R.layout.activity_capture_signature);
            ((TextView) findViewById(R.id.tvSignatureTitle)).setText(getLabel(R.string.signature_title));
            signaturePad = new SignaturePad(this);
            ((FrameLayout) findViewById(R.id.flSignaturePad)).addView(signaturePad);
            Button btnSignatureClear = findViewById(R.id.btnSignatureClear);
            btnSignatureClear.setText(getLabel(R.string.clear_tip));
            btnSignatureClear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Emptying the path makes Done refuse to save until something new is drawn;
                    // invalidate repaints the plain white pad.
                    signaturePad.path.reset();
                    signaturePad.invalidate();
                }
            });
            Button btnSignatureDone = findViewById(R.id.btnSignatureDone);
            btnSignatureDone.setText(getLabel(R.string.done));
            btnSignatureDone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (signaturePad.path.isEmpty()) {
                        StaticFunctions.showToast(getLabel(R.string.signature_required), Toast.LENGTH_LONG);
                    } else {
                        saveSignature();
                    }
                }
            });
        } catch (Exception e) {
            // A failure here is only logged, and the screen stays as far as it was built.
            StaticFunctions.WriteinLogFile("CaptureSignature", "[Exception in CaptureSignature:onCreate] \n[" + e.getLocalizedMessage() + "]\n");
        }
    }

    private void saveSignature() {
        try {
            // createBitmap rejects a width or height of zero, so a pad not yet laid out still
            // gives a 1 x 1 bitmap instead of an exception.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(signaturePad.getWidth(), 1), Math.max(signaturePad.getHeight(), 1), Bitmap.Config.ARGB_8888);
            // draw paints the white background and then onDraw's strokes, so the image matches
            // what the passenger sees.
            signaturePad.draw(new Canvas(bitmap));
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // PNG is lossless; the quality argument is ignored for this format.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            String confirmationNumber = StaticDeclarations.tripData != null ? StaticDeclarations.tripData.getConfirmationNumber() : "";
            // FileOutputStream replaces an existing file, so signing again for the same
            // confirmation number overwrites the earlier image.
            FileOutputStream file = new FileOutputStream(new File(getFilesDir(), "signature_" + confirmationNumber + ".png"));
            file.write(png.toByteArray());
            file.close();

            MainActivity mainActivity = MainActivity.getInstance();
            // The file is written even when MainActivity or its service link is absent; only the
            // message is skipped then.
            if (mainActivity != null && mainActivity.backseatServiceMessenger != null) {
                Message msg = Message.obtain();
                msg.what = 3008;
                // Carries the same PNG bytes as the file, Base64 without line breaks so they fit
                // in one JSON string.
                msg.obj = new JSONObject().put("confirmationNumber", confirmationNumber)
                        .put("signature", Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)).put("MessageType", 3008).toString();
                mainActivity.backseatServiceMessenger.send(msg);
            }
            StaticFunctions.WriteinLogFile("CaptureSignature", "Signature saved for " + confirmationNumber + "\n");
            captureSignatureActivity = null;
            // For example, with TOTAL_FARE 20.00 and PAID_AMOUNT 15.00 no receipt opens here and
            // the screen just closes.
            if (mainActivity != null && StaticDeclarations.PAID_AMOUNT >= StaticDeclarations.TOTAL_FARE) {
                mainActivity.tripPaymentFragment.showPaymentReceipt(confirmationNumber, "");
            }
            finish();
        } catch (Exception e) {
            StaticFunctions.WriteinLogFile("CaptureSignature", "[Exception in CaptureSignature:saveSignature] \n[" + e.getLocalizedMessage() + "]\n");
        }
    }

    @Override
    protected void onDestroy() {
        // Only the instance the reference points to clears it, so an older screen destroyed late
        // does not wipe a newer one's reference.
        if (captureSignatureActivity == this) {
            captureSignatureActivity = null;
        }
        super.onDestroy();
    }

    private String getLabel(int stringId) {
        return StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(stringId);
    }

    /** Draws the finger's strokes in black on white. */
    private static class SignaturePad extends View {
        /**
         * Holds every stroke since the last Clear; each touch-down starts a new sub-path.
         */
        private final Path path = new Path();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        SignaturePad(Context context) {
            super(context);
            setBackgroundColor(Color.WHITE);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(6f);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawPath(path, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Every event other than a touch-down, the lift included, extends the current stroke
            // to the event's point; points batched inside one move event are not added.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                path.moveTo(event.getX(), event.getY());
            } else {
                path.lineTo(event.getX(), event.getY());
            }
            invalidate();
            // Returning true keeps the rest of the gesture coming to this view.
            return true;
        }
    }
}
