/*
 * Declares an interface with no members, so implementing it requires no methods.
 */
package su.quaretec.proxyutility.util.qr

interface QRCodeFoundListener
