/*
 * Plain holder for one set of expansion board readings, kept together with the service that
 * produced them.
 */
package br.com.lantera;

class ExpansionData {
	final RastroService service;
	int temperature, battery, inputs, outputs;
	ExpansionData(RastroService service, int temperature, int battery, int inputs, int outputs) {
		this.service = service;
		this.temperature = temperature;
		this.battery = battery;
		this.inputs = inputs;
		this.outputs = outputs;
	}
}
