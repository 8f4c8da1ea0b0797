package su.quaretec.proxyutility.extension
