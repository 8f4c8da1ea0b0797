package su.quaretec.proxyutility.domain.ui_settings
