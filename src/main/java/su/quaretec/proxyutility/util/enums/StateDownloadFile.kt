/*
 * Lists the stages and outcomes a file download can report, including an incorrect link.
 */
package su.quaretec.proxyutility.util.enums

enum class StateDownloadFile { START, PROGRESS, SUCCESS, FAILURE, LINK_NOT_CORRECT }
