package Common.Enums;

/**
 * The result of the module method.
 */
public enum ResultType
{
    /** Не возвращает блокам никаких данных, никаких ошибок не генерируется. */
    Nothing,
    Text,
    /** Целое число. Только для небольших чисел! */
    Number,
    /** Данные в байтовом формате. */
    Bytes,
    /** Возвращается много блоков разного размера. */
    Blocks,
    /** Список строк. */
    Strings
}
