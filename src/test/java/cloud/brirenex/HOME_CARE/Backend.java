package cloud.brirenex.HOME_CARE;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Plays the cloud's back end on the stand-in broker's local plain port.
 */
class Backend implements AutoCloseable {
    private final MqttClient client;
    private final BlockingQueue<String> messages = new LinkedBlockingQueue<>();

    Backend(String topic) throws MqttException {
        // The client id is made unique with nanoTime so two instances do not replace each other on
        // the broker. Memory persistence leaves no files behind.
        client = new MqttClient("tcp://127.0.0.1:1883", "backend-" + System.nanoTime(), new MemoryPersistence());
        client.connect();
        // Subscribes in the constructor, before the app starts, so the app's first request is not
        // missed. Uses QoS 1.
        client.subscribe(topic, 1, (t, message) -> messages.add(new String(message.getPayload(), StandardCharsets.UTF_8)));
    }

    String next() throws InterruptedException {
        // Waits up to 20 seconds, then fails the test with an AssertionError.
        String message = messages.poll(20, TimeUnit.SECONDS);
        if (message == null)
            throw new AssertionError("no message from the app");
        return message;
    }

    void publish(String topic, String message) throws MqttException {
        // Sent with QoS 1 and not retained.
        client.publish(topic, message.getBytes(StandardCharsets.UTF_8), 1, false);
    }

    @Override
    public void close() throws MqttException {
        client.disconnect();
        client.close();
    }
}
