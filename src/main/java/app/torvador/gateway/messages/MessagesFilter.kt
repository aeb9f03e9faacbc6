/*
 * Each filter carries the direction sent to getMessages; All sends null.
 */
package app.torvador.gateway.messages

enum class MessagesFilter(val direction: String?) {
    All(null),
    Sent("outbound"),
    Received("inbound"),
}
