package com.meldelix.sdk.economy.localstorage;

/**
 * Marks the data homes of the local storage.
 */
interface LocalStorageConstants {
}
