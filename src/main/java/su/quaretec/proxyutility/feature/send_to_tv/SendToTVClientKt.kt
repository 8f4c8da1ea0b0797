package su.quaretec.proxyutility.feature.send_to_tv
