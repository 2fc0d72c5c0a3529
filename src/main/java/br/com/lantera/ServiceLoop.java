package br.com.lantera;

/** Periodic location mode (provAtivo off): turns the updates on for a while each txInterval minutes. */
class ServiceLoop implements Runnable {
	final RastroService service;

	ServiceLoop(RastroService service) {
		this.service = service;
	}

	private final Runnable removeUpdates = new Runnable() {
		public void run() {
			service.locationManager.removeUpdates(service.locationListener);
		}
	};

	@Override
	public void run() {
		service.running = true;
		try {
			do {
				service.active = true;
				service.handler.post(new LocationRequestTask(service));
				// GpsLocationListener notes the round's first fix in lastTxTime and clears active
				while (service.active
						|| System.currentTimeMillis() - service.lastTxTime < service.txIntervalMs) {
					if (service.stopCondition.block(1000))
						return;
				}
				service.handler.post(removeUpdates);
			} while (!service.stopCondition.block(service.preferences.getInt("txInterval", 3) * 60 * 1000));
		} finally {
			service.running = false;
		}
	}
}
