package Common.Enums;

/**
 * Result code of an ATA command.
 */
public enum ATAResult
{
    /** Command completed successfully. */
    ataOk,
    /** Device reported an error. */
    ataERR,
    /** Timeout while waiting for DRQ. */
    ataDRQTimeout,
    /** Timeout while waiting for RDY. */
    ataRDYTimeout
}
