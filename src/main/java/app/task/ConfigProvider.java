package app.task;

// The uploader's source of configuration, handed to its MeasurementConfig.
public class ConfigProvider {
}
