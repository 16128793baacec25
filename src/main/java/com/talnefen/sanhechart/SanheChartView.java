/*
 * Draws the chart model that SanheChartViewManager passes in: the labels evenly round a circle,
 * the first at the top and going clockwise, the title at the centre, and a line from each label to
 * the one four places on, so twelve labels give the four three-harmony triangles. Each new model
 * is reported to JavaScript as a topSanheBridge event, and a tap on a label as a topSanheCommand
 * event. With no model or no labels nothing is drawn.
 */
package com.talnefen.sanhechart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.util.ArrayList;
import java.util.List;

public class SanheChartView extends View {
  private final List<String> labels = new ArrayList<>();
  private String title;
  private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

  public SanheChartView(ThemedReactContext context) {
    super(context);
    float density = getResources().getDisplayMetrics().density;
    linePaint.setColor(Color.rgb(150, 120, 80));
    linePaint.setStyle(Paint.Style.STROKE);
    linePaint.setStrokeWidth(1.5f * density);
    textPaint.setColor(Color.rgb(40, 40, 40));
    textPaint.setTextAlign(Paint.Align.CENTER);
    textPaint.setTextSize(16 * density);
  }

  public void setModel(ReadableMap model) {
    labels.clear();
    title = null;
    if (model != null) {
      if (model.hasKey("title") && !model.isNull("title")) {
        title = model.getString("title");
      }
      ReadableArray array = model.hasKey("labels") && !model.isNull("labels") ? model.getArray("labels") : null;
      for (int i = 0; array != null && i < array.size(); i++) {
        labels.add(array.getString(i));
      }
    }
    invalidate();

    WritableMap event = Arguments.createMap();
    event.putString("type", "model");
    event.putInt("count", labels.size());
    sendEvent("topSanheBridge", event);
  }

  /** Label i sits at angle 360 * i / n degrees clockwise from the top of the circle. */
  private PointF labelPosition(int index) {
    float radius = Math.min(getWidth(), getHeight()) / 2f - textPaint.getTextSize() * 1.5f;
    double angle = 2 * Math.PI * index / labels.size() - Math.PI / 2;
    return new PointF(
      getWidth() / 2f + (float) (radius * Math.cos(angle)),
      getHeight() / 2f + (float) (radius * Math.sin(angle))
    );
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (labels.isEmpty()) {
      return;
    }
    int count = labels.size();
    for (int i = 0; i < count; i++) {
      PointF from = labelPosition(i);
      PointF to = labelPosition((i + 4) % count);
      canvas.drawLine(from.x, from.y, to.x, to.y, linePaint);
    }
    // Text is centred on its point: the baseline sits half the text height below it.
    float baselineShift = -(textPaint.ascent() + textPaint.descent()) / 2;
    for (int i = 0; i < count; i++) {
      PointF point = labelPosition(i);
      canvas.drawText(labels.get(i), point.x, point.y + baselineShift, textPaint);
    }
    if (title != null) {
      canvas.drawText(title, getWidth() / 2f, getHeight() / 2f + baselineShift, textPaint);
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      return !labels.isEmpty();
    }
    if (event.getAction() != MotionEvent.ACTION_UP) {
      return false;
    }
    // A tap counts for a label when it lands within one and a half text heights of its centre.
    float reach = textPaint.getTextSize() * 1.5f;
    for (int i = 0; i < labels.size(); i++) {
      PointF point = labelPosition(i);
      if (Math.hypot(event.getX() - point.x, event.getY() - point.y) <= reach) {
        WritableMap data = Arguments.createMap();
        data.putString("command", "select");
        data.putInt("index", i);
        data.putString("label", labels.get(i));
        sendEvent("topSanheCommand", data);
        return true;
      }
    }
    return false;
  }

  private void sendEvent(String name, WritableMap data) {
    // Like the modules' events, nothing is sent or queued while React has no active instance.
    ReactContext context = (ReactContext) getContext();
    if (!context.hasActiveCatalystInstance()) {
      return;
    }
    context.getJSModule(RCTEventEmitter.class).receiveEvent(getId(), name, data);
  }
}
