package app.canbus;

// platform: android
public class CanbusModuleBeta extends BaseModule {}
