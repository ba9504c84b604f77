package Common.Enums;

/** Support log types. */
public enum AtolaLogType
{
    /** Logging hashes. **/
    Hashes,
    /** Logging copy buffers state. */
    Buffers,
    /** Logging FIS */
    FIS
}
