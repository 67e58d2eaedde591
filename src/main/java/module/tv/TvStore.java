/*
 * Enum of stored TV setting keys, with TYPE as its only constant.
 */
package module.tv;

/**
 * Keys of the TV module's stored settings: each key is its ordinal.
 */
public enum TvStore {
    TYPE
}
