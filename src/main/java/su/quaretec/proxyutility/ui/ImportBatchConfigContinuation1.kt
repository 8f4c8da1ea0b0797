package su.quaretec.proxyutility.ui
