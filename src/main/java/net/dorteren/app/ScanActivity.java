package net.dorteren.app;

import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

/** QR scanner screen behind {@link QrScanPlugin}: inflates its own
 *  layout holding the {@code zxing_barcode_scanner} view, tints the
 *  status text in the accent colour and styles a close button. */
public class ScanActivity extends CaptureActivity {

  private static final int CLOSE_MARGIN_DP = 16;

  @Override
  protected DecoratedBarcodeView initializeContent() {
    // The layout must hold views with ids zxing_barcode_scanner and scan_close; both lookups below
    // assume them.
    setContentView(R.layout.scan_capture);
    DecoratedBarcodeView view = findViewById(R.id.zxing_barcode_scanner);
    int green = IconPlugin.accentColor(this);
    view.getStatusView().setTextColor(green);
    styleClose(findViewById(R.id.scan_close), green);
    return view;
  }

  private void styleClose(ImageButton close, int green) {
    float density = getResources().getDisplayMetrics().density;
    GradientDrawable chip = new GradientDrawable();
    chip.setShape(GradientDrawable.RECTANGLE);
    chip.setColor(0xCC000000); // translucent black
    chip.setStroke(Math.round(2 * density), green); // accent ring
    close.setBackground(chip);
    close.setColorFilter(green, PorterDuff.Mode.SRC_IN); // accent-tinted icon
    close.setOnClickListener(v -> {
      // Cancelled with no data, so the plugin rejects with "cancelled".
      setResult(RESULT_CANCELED);
      finish();
    });
    // Keep the button clear of the top inset and of whichever
    // horizontal inset is larger.
    int margin = Math.round(CLOSE_MARGIN_DP * density);
    // Reapplied on every inset change, such as rotation. Margins are rebuilt from the base each
    // time, so they never add up. At density 2 with a 48px top inset, topMargin is 32 + 48 = 80.
    close.setOnApplyWindowInsetsListener((v, insets) -> {
      ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
      lp.topMargin = insets.getSystemWindowInsetTop() + margin;
      lp.setMarginEnd(margin
          + Math.max(insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetLeft()));
      v.setLayoutParams(lp);
      return insets;
    });
  }
}
