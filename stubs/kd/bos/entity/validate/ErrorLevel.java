/* Stand-in for the host platform (not its code): how grave a message is; both drop the bill. */
package kd.bos.entity.validate;

public enum ErrorLevel {
    Error,
    FatalError
}
