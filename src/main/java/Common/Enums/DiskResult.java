package Common.Enums;

/**
 * Results of disk operation.
 */
public enum DiskResult
{
    /** Operation completed successfully. */
    Ok,
    /** Device reported error. */
    Error,
    /** Operation abandoned by timeout. */
    Timeout,
    /** Operation aborted by other thread. */
    Aborted
}
