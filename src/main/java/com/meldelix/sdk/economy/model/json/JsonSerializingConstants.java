package com.meldelix.sdk.economy.model.json;

/**
 * Marks the model classes that serialize themselves to JSON with a "class" field.
 */
public interface JsonSerializingConstants {
}
