/*
 * Builds a fit model whose value is the sum of up to NMODEL sub-models, each picked by display
 * name in its own combo box and created by reflection from a matching class name. constructModel
 * reads the count combo and the selection combos, creates the sub-models and packs their fit
 * parameters one after another into the shared fpar array. Evaluation, integrated intensity,
 * defaults and control points are passed on to sub-models 0 to currentNModel-1 in turn. Combo
 * changes take effect only after constructModel runs again.
 */
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class metaModel extends DraggableFitModel {
	static final int NMODEL = 22;// total number of models, not number of
									// fitting parameters
	private int currentNModel = 1;
	private static final int MAXPARAM = 6; // no model has more than this number of fitting parameters
	private SqJCombo modelCountCombo;
	private SqJCombo[] modelSelectionCombo;
	/**
	 * Slots at or beyond currentNModel are set to null by constructModel.
	 */
	private DraggableFitModel[] subModel;
	/**
	 * Maps each display name to the class name passed to Class.forName.
	 */
	private Map<String, String> modelMap;
	private String[] modelNames;

	public metaModel(dataFrame cdf) {
		// Sized for the worst case, 6 × 22 = 132 parameters, so any mix of sub-models fits. nmax
		// is then reset to 0 because constructModel recomputes it as the real total.
		nmax = MAXPARAM * NMODEL;
		fpar = new fitParameter[nmax];
		for (int i = 0; i < nmax; i++) {
			fpar[i] = new fitParameter();
		}
		nmax = 0;
		modelName = "Sum of sub-functions";
		shortModelName = "Sum";
		// Order matters: the selection combos list modelNames, and constructModel reads both
		// combos and fills subModel.
		setUpModelNames();
		setUpModelCountCombo();
		setUpSelectionCombo();
		subModel = new DraggableFitModel[NMODEL];
		constructModel(cdf);
	}

	private void setUpSelectionCombo() {
		modelSelectionCombo = new SqJCombo[NMODEL];
		for (int i = 0; i < NMODEL; i++) {
			modelSelectionCombo[i] = new SqJCombo(modelNames, null);
		}
	}

	private void setUpModelNames() {
		// Each model is created once only to read its display name; the position of each entry
		// must match shortNames index by index.
		modelNames = new String[]{
				new String(new PolyModel().getModelName()), new String(new LorModel().getModelName()),
				new String(new GaussModel().getModelName()), new String(new VoigtModel().getModelName()),

				new String(new LorSqModel().getModelName()), new String(new PowerModel().getModelName()),
				new String(new RGModel().getModelName()), new String(new SineModel().getModelName()),
				new String(new RayleighModel().getModelName()), new String(new CoreShellModel().getModelName()),

				new String(new EllipsoidModel().getModelName()), new String(new CylinderModel().getModelName()),
				new String(new CoatedCylinderModel().getModelName()), new String(new RodModel().getModelName()),
				new String(new DiskModel().getModelName()), new String(new GaussCoilModel().getModelName()),

				new String(new FractalAggregateModel().getModelName()), new String(new BesselModel().getModelName()),
				new String(new BesselModelSquared().getModelName()), new String(new PyModel().getModelName()),
				new String(new YcModel().getModelName()), new String(new KtModel().getModelName()) };

				// class names, in the same order as the display names above
				String[] shortNames = { "PolyModel", "LorModel", "GaussModel", "VoigtModel",
						"LorSqModel", "PowerModel", "RGModel", "SineModel", "RayleighModel", "CoreShellModel",
						"EllipsoidModel", "CylinderModel", "CoatedCylinderModel", "RodModel", "DiskModel",
						"GaussCoilModel", "FractalAggregateModel", "BesselModel", "BesselModelSquared", "PyModel",
						"YcModel", "KtModel" };

				modelMap = new HashMap<>(shortNames.length);
				for (int i = 0; i < shortNames.length; i++) {
					// Keys are display names, so a repeated display name would keep only the later
					// class name.
					modelMap.put(modelNames[i], shortNames[i]);
				}
	}

	private void setUpModelCountCombo() {
		modelCountCombo = new SqJCombo(1, NMODEL);
	}

	public DraggableFitModel[] getSubModels() {
		return subModel;
	}

	@Override
	public void calcIntIntensity() {
		for (int i = 0; i < currentNModel; i++) {
			if (subModel[i] != null)
				subModel[i].calcIntIntensity();
		}
	}

	@Override
	public void calcIntEb(double stderr) {
		for (int i = 0; i < currentNModel; i++) {
			if (subModel[i] != null)
				subModel[i].calcIntEb(stderr);
		}
	}

	public void constructModel(dataFrame cdf) {
		// The count combo is zero-based: selected index 2 gives 3 sub-models.
		currentNModel = modelCountCombo.getSelectedIndex() + 1;
		int currentParameterNumber = 0;
		nmax = 0;
		for (int i = 0; i < currentNModel; i++) {
			// The previous occupant of the slot is kept so its values can carry over when the same
			// model stays selected.
			DraggableFitModel oldModel = subModel[i];
			subModel[i] = instantiateNthModel(i);
			subModel[i].setUseQ(useQForIndependent);
			boolean copyTheVariable = false;
			if (oldModel != null && subModel[i] != null) {
				// Display names are compared, so reselecting the same model in a slot keeps its
				// fitted values and uncertainties.
				if (oldModel.getModelName().equals(subModel[i].getModelName())) {
					copyTheVariable = true;
				}
			}
			if (subModel[i] != null) {
				subModel[i].setDefaultValue(i, currentNModel, cdf.getPlotImagePanel());
				int numberForThisModel = subModel[i].getNmax();
				nmax += numberForThisModel;
				// Parameters are packed contiguously: with sub-models of 3 and 4 parameters, the
				// first fills fpar[0..2], the second fpar[3..6], and nmax ends as 7.
				for (int j = 0; j < numberForThisModel; j++) {
					fpar[currentParameterNumber] = subModel[i].getFpN(j);
					// Names gain the short model name and the 1-based slot number, such as "X(2):
					// " + parmName, so parameters from repeated models stay distinct.
					fpar[currentParameterNumber].resetModelAndName(subModel[i],
							subModel[i].getShortModelName() + "(" + (i + 1) + "): "
									+ fpar[currentParameterNumber].parmName,
							subModel[i].getModelName() + " (Submodel #" + (i + 1) + "): "
									+ fpar[currentParameterNumber].parmDescription);
					if (copyTheVariable) {
						fitParameter oldFp = oldModel.getFpN(j);
						fpar[currentParameterNumber].setValue(oldFp.pb);
						fpar[currentParameterNumber].singleUncertaintyField
								.resetValue(oldFp.singleUncertaintyField.getDoubVal(0.0));
						fpar[currentParameterNumber].lowerUncertaintyField
								.resetValue(oldFp.lowerUncertaintyField.getDoubVal(0.0));
						fpar[currentParameterNumber].upperUncertaintyField
								.resetValue(oldFp.upperUncertaintyField.getDoubVal(0.0));
					}
					currentParameterNumber++;
				}
			}
		}
		// Clearing unused slots makes later loops and checkModelExists treat them as absent; a
		// model added back later starts from defaults because oldModel is then null.
		for (int i = currentNModel; i < NMODEL; i++) {
			subModel[i] = null;
		}
	}

	@Override
	public void controlPointChanged(int index, double fitval) {
	}

	@Override
	void setDefaultValue(int index, int nsubmodel, SqPlotImage spi) {
		for (int i = 0; i < currentNModel; i++) {
			if (subModel[i] != null)
				subModel[i].setDefaultValue(i, currentNModel, spi);
		}
	}

	@Override
	void setControlPointsFromParameters() {
		for (int i = 0; i < currentNModel; i++) {
			if (subModel[i] != null)
				subModel[i].setControlPointsFromParameters();
		}
	}

	/**
	 * Collects the control points of all active sub-models in slot order into a synchronized list;
	 * sub-models without control points add nothing.
	 */
	public List<PlotControlPoint> getControlPointList() {
		List<PlotControlPoint> cursorList = Collections
				.synchronizedList(new LinkedList<PlotControlPoint>());
		for (int i = 0; i < currentNModel; i++) {
			if (subModel[i] != null) {
				PlotControlPoint[] controlPointArray = subModel[i].getControlPoints();
				if (controlPointArray != null) {
					if (controlPointArray.length > 0) {
						for (int j = 0; j < controlPointArray.length; j++) {
							cursorList.add(controlPointArray[j]);
						}
					}
				}
			}
		}
		return cursorList;
	}

	private boolean checkOutOfRange(int n) {
		if (n < 0 || n >= NMODEL)
			return true;
		return false;
	}

	/**
	 * Returns true when n is out of range or the slot is empty; callers use this to return early.
	 */
	private boolean checkModelExists(int n) {
		if (checkOutOfRange(n))
			return true;
		if (subModel[n] == null)
			return true;
		return false;
	}

	private DraggableFitModel instantiateNthModel(int n) {
		if (checkOutOfRange(n))
			return null;
		// The display name chosen in the slot's combo is mapped to a class name, which needs a
		// public no-argument constructor; reflection failures are swallowed and leave the result
		// null.
		String nm = modelMap.get((String) modelSelectionCombo[n].getSelectedItem());
		Class<?> cl = null;
		try {
			cl = Class.forName(nm);
		} catch (ClassNotFoundException e1) {
		}
		DraggableFitModel m = null;
		try {
			m = (DraggableFitModel) cl.getConstructor().newInstance();
		} catch (IllegalAccessException | InstantiationException | NoSuchMethodException
				| InvocationTargetException e) {
		}
		return m;
	}

	/**
	 * For command-line operation. Number starts with 1 from interpreter
	 */
	public boolean setNthModelName(int n, String name) {
		// Interpreter numbering starts at 1, so n = 1 selects slot 0. Only the combo selection
		// changes; constructModel must run to rebuild the sub-models.
		int index = n - 1;
		if (index < 0 || index >= NMODEL)
			return false;
		SqJCombo jc = modelSelectionCombo[index];
		for (int i = 0; i < jc.getItemCount(); i++) {
			String s = jc.getItemAt(i);
			// Requires an exact match with a display name; if none matches, false is returned.
			if (s.equals(name)) {
				jc.setSelectedIndex(i);
				return true;
			}
		}
		return false;
	}

	public String getNthModelName(int n) {
		if (checkOutOfRange(n))
			return "Error: no such function";
		// For an empty slot, a throwaway instance reports the name currently selected in that
		// slot's combo.
		if (subModel[n] == null) {
			return new String(instantiateNthModel(n).getModelName());
		} else
			return new String(subModel[n].getModelName());
	}

	public SqJCombo getModelCountCombo() {
		return modelCountCombo;
	}

	public SqJCombo getModelSelectionCombo(int n) {
		if (checkOutOfRange(n))
			return null;
		return modelSelectionCombo[n];
	}

	public int getSubNmax(int n) {
		if (checkModelExists(n))
			return 0;
		return subModel[n].getNmax();
	}

	public void setFitParameter(int nmodel, int nparameter, boolean truefalse) {
		if (checkModelExists(nmodel))
			return;
		subModel[nmodel].setParmVaried(nparameter, truefalse);
	}

	// from interpreter: set fit parameter (model#parm1[yn]) [value] , where parm1
	// is number of one or more fit parameters
	// (set fit #2 yy 1.5, e.g.)
	public void setFitParameter(int nmodel, int nparameter, boolean truefalse, double val) {
		if (checkModelExists(nmodel))
			return;
		// The varied flag is set before the value.
		setFitParameter(nmodel, nparameter, truefalse);
		subModel[nmodel].setParmValue(nparameter, val);
	}

	public double getFitParameter(int nmodel, int nparameter) {
		if (checkModelExists(nmodel))
			return 1E20;
		return subModel[nmodel].getParmValue(nparameter);
	}

	@Override
	public double model(dataPoint dp, boolean deriv) {
		double modl = 0;
		for (int i = 0; i < currentNModel; i++) {
			if (subModel[i] != null)
				modl += subModel[i].model(dp, deriv);
		}
		// The sum is also stored in the data point's m field.
		dp.m = modl;
		return modl;
	}

	@Override
	protected double rawModel(double x) {
		// The sum is computed in model, so this always gives 0.
		return 0;
	}

	/**
	 * Static, so shared by every metaModel; badSimultaneousVariedParameters must run before
	 * getSimultaneousParameterExplanation reads it.
	 */
	private static int whichBadModel = -1;

	@Override
	public boolean badSimultaneousVariedParameters() {
		whichBadModel = -1;
		for (int i = 0; i < currentNModel; i++) {
			// Stops at the first sub-model that reports a bad combination and records its slot.
			if (subModel[i].badSimultaneousVariedParameters()) {
				whichBadModel = i;
				return true;
			}
		}
		return false;
	}

	@Override
	public String getSimultaneousParameterExplanation() {
		// Null when no sub-model was found bad in the last check.
		if (whichBadModel < 0)
			return null;
		return subModel[whichBadModel].getSimultaneousParameterExplanation();
	}

	/**
	 * combination of models, none of which in themselves require a radial
	 * measurement
	 */
	@Override
	public boolean getRequiresRadial() {
		return false;
	}
}
