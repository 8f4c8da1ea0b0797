package su.quaretec.proxyutility.util
