package net.dorteren.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.journeyapps.barcodescanner.ViewfinderView;

/** The scan screen's frame: the base {@link ViewfinderView} masks
 *  everything outside its {@code framingRect} in translucent black;
 *  this view draws a 1.5dp accent border plus accent L-corners just
 *  outside the rect. The laser line is turned off. */
public class ScanFrameView extends ViewfinderView {

  private static final int MASK = 0xB3000000;   // translucent black
  private static final float BORDER_DP = 1.5f;
  private static final float CORNER_LEN_DP = 26f;
  private static final float CORNER_DP = 4f;

  private final float density;
  private final int accent;
  private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);

  public ScanFrameView(Context context, AttributeSet attrs) {
    super(context, attrs);
    density = context.getResources().getDisplayMetrics().density;
    accent = IconPlugin.accentColor(context);
    setMaskColor(MASK);
    setLaserVisibility(false);
    line.setColor(accent);
    line.setStyle(Paint.Style.FILL);
  }

  @Override
  public void onDraw(Canvas canvas) {
    // The base view draws the mask first; the accent lines go on top.
    super.onDraw(canvas);
    Rect fr = framingRect;
    // Without a framing rect there is nothing to outline.
    if (fr == null) return;
    float border = BORDER_DP * density;
    float corner = CORNER_DP * density;
    // Capped at a third of the width so the two corners on the top and bottom edges never meet. At
    // density 3 the length is 78px, but a 180px-wide rect gives 60.
    float len = Math.min(CORNER_LEN_DP * density, fr.width() / 3f);
    // Border just outside the framing rect.
    canvas.drawRect(fr.left - border, fr.top - border, fr.right + border, fr.top, line);
    canvas.drawRect(fr.left - border, fr.bottom, fr.right + border, fr.bottom + border, line);
    canvas.drawRect(fr.left - border, fr.top, fr.left, fr.bottom, line);
    canvas.drawRect(fr.right, fr.top, fr.right + border, fr.bottom, line);
    // Heavier L-corners on the rect's outside corners.
    float l = fr.left - corner, t = fr.top - corner;
    float r = fr.right + corner, b = fr.bottom + corner;
    canvas.drawRect(l, t, l + len, t + corner, line);
    canvas.drawRect(l, t, l + corner, t + len, line);
    canvas.drawRect(r - len, t, r, t + corner, line);
    canvas.drawRect(r - corner, t, r, t + len, line);
    canvas.drawRect(l, b - corner, l + len, b, line);
    canvas.drawRect(l, b - len, l + corner, b, line);
    canvas.drawRect(r - len, b - corner, r, b, line);
    canvas.drawRect(r - corner, b - len, r, b, line);
  }
}
