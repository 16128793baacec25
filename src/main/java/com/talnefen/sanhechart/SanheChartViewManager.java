/*
 * Registers the native SanheChartView with React under the name SanheChartView. It creates one
 * view per component instance, passes the model prop straight to the view, and declares two direct
 * events the view can send to JavaScript.
 */
package com.talnefen.sanhechart;

import android.util.Log;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.HashMap;
import java.util.Map;

public class SanheChartViewManager extends SimpleViewManager<SanheChartView> {
  static final String REACT_CLASS = "SanheChartView";

  @Override
  protected SanheChartView createViewInstance(ThemedReactContext reactContext) {
    Log.d("SanheChart", "SanheChartViewManager.createViewInstance");
    return new SanheChartView(reactContext);
  }

  @ReactProp(name = "model")
  public void setModel(SanheChartView view, ReadableMap model) {
    view.setModel(model);
  }

  @Override
  public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
    Map<String, Object> events = new HashMap<>();
    // Maps each native event name to the JavaScript prop that receives it, so a topSanheCommand
    // event sent by the view reaches the component's onSanheCommand handler.
    events.put("topSanheCommand", MapBuilder.of("registrationName", "onSanheCommand"));
    events.put("topSanheBridge", MapBuilder.of("registrationName", "onSanheBridge"));
    return events;
  }

  @Override
  public String getName() {
    return REACT_CLASS;
  }
}
