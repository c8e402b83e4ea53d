package example;

import android.app.Application;

import io.predict.PredictIO;

/**
 * The host app: what an app does in its onCreate to run the SDK.
 */
public class ExampleApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ExampleListener listener = new ExampleListener();
        PredictIO predictIO = PredictIO.getInstance(this);
        predictIO.setListener(listener);
        predictIO.setAppOnCreate(this);
        try {
            predictIO.start(listener);
        } catch (Exception e) {
            System.out.println("[app] start threw " + e);
        }
    }
}
