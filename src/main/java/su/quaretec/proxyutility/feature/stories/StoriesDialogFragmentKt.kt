package su.quaretec.proxyutility.feature.stories
