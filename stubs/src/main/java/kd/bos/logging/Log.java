package kd.bos.logging;

/**
 * Stand-in of the host platform: a logger.
 */
public interface Log {

    void info(String format, Object... args);
}
