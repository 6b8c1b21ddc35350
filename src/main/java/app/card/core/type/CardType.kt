/*
 * Lists the card brands as a closed set of enum constants.
 */
package app.card.core.type

/**
 * Card brands.
 */
enum class CardType {
    VISA,
    MASTERCARD,
    AMEX,
    DISCOVER,
    DINERS,
    JCB,
    MAESTRO,
    RUPAY
}
