package su.quaretec.proxyutility.ui.widget
