package com.talnefen;

import static org.mockito.Mockito.RETURNS_MOCKS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.when;

import androidx.core.content.FileProvider;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import org.mockito.MockedStatic;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * Plays JavaScript's part, which cannot run on the JVM: a React context whose bridge records the
 * events sent to JS, the app's own ReactPackage to get modules and view managers from, and React's
 * pure-Java maps in place of the native ones that Arguments.createMap hands out.
 */
public final class JsSide implements AutoCloseable {
  public final BridgeReactContext context = new BridgeReactContext(RuntimeEnvironment.getApplication());
  public final RCTDeviceEventEmitter deviceEvents = mock(RCTDeviceEventEmitter.class);
  public final RCTEventEmitter viewEvents = mock(RCTEventEmitter.class);
  private final MockedStatic<Arguments> arguments = mockStatic(Arguments.class);

  public JsSide() {
    CatalystInstance catalyst = mock(CatalystInstance.class);
    when(catalyst.getReactQueueConfiguration()).thenReturn(mock(ReactQueueConfiguration.class, RETURNS_MOCKS));
    when(catalyst.getJSModule(RCTDeviceEventEmitter.class)).thenReturn(deviceEvents);
    when(catalyst.getJSModule(RCTEventEmitter.class)).thenReturn(viewEvents);
    context.initializeWithInstance(catalyst);
    arguments.when(Arguments::createMap).thenAnswer(invocation -> new JavaOnlyMap());
    // FileProvider caches each authority's folders statically, while Robolectric gives every test
    // new folders: each test starts with an empty cache, as a new app process does.
    ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
  }

  public <T extends NativeModule> T module(Class<T> type) {
    for (NativeModule module : new TalnefenPackage().createNativeModules(context)) {
      if (type.isInstance(module)) {
        return type.cast(module);
      }
    }
    throw new AssertionError(type + " is not in the app's package");
  }

  @Override
  public void close() {
    arguments.close();
  }
}
