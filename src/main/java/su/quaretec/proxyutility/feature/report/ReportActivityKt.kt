package su.quaretec.proxyutility.feature.report
