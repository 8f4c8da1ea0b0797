package su.quaretec.proxyutility.ui.adapters
